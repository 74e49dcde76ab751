package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>A LayoutManager which computes a span count that minimizes the difference between
 * the actual column width, and the desired column width (canonical width)  <strong>Although you have
 * provided an initial count, this class will determine the actual span count. Call this classes
 * {@link GridLayoutManager#setSpanCount(int count)} method at any time to set a preferred span
 * count.</strong> The actual span count can then be retrieved by {@link GridLayoutManager#getSpanCount()}.</p> 
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
  /**
   * The preferred span count, kept current by setSpanCount. It has no initializer because one would
   * run after the superclass constructor and reset any value setSpanCount stored during it.
   */
  protected int spanCount;	
  /**
   * The RecyclerView that handles this GridLayoutManager
   */
  protected WeakReference<RecyclerView> recyclerView=new WeakReference<RecyclerView>(null);

  /**
   * Initializes the manager with the specified span count
   * @param context The context in which to create this instance
   * @param spanCount The preferred span count for the layout
   */
  public ColumnGridLayoutManager(Context context,int spanCount)
    {   super(context,spanCount);    }

  /**
   * Computes a span count based on the specified span count such that
   * the ideal column width is achieved
   * @param spanCount An initial span count
   * @return The span count that brings the column width closest to the canonical column width
   */
  protected final int computeSpanCount(int spanCount)
  {
	// Without an attached view, or before the view has a width, the count is returned unchanged.
	RecyclerView v=recyclerView.get(); 
    if(v==null)
      return spanCount;  
    if(v.getWidth()==0)
    {
       // Defers the computation until layout. Each call with width 0 adds one listener, which
       // removes itself after firing.
       ViewTreeObserver vto=v.getViewTreeObserver();
       vto.addOnGlobalLayoutListener(new LayoutListener(v));
       return spanCount; 
    }
    
    Context context=v.getContext();     
    // The target column width is the canonical width split into spanCount columns. Only counts
    // from spanCount upward are tried, so the result is never smaller, and spanCount must be
    // positive. Example: canonical 1200 with spanCount 2 gives a target of 600. A width of 1800
    // then tries 900 (deficit 300), 600 (0) and 450 (150, growing, stop), and returns 3.
    if(ScreenUtils.hasCanonicalWidth(context))
       { 
    	 int width=v.getWidth(),
          canonicalColumnWidth=ScreenUtils.getCanonicalWidth(context)/spanCount;
         int min=Integer.MAX_VALUE,previousDeficit=Integer.MAX_VALUE,deficit,j=spanCount;
         // Tries up to nine larger span counts and stops once the deficit starts growing
         for(int i=0;i<10-1;i++,previousDeficit=deficit) 
           if((deficit=Math.abs(width/(spanCount+i)-canonicalColumnWidth))<min)
           {
             j=spanCount+i;
             min=deficit;
           }
           else if(deficit>previousDeficit)
             break;
         return j;
        } 
    v.getWidth();
    return spanCount;
  }
  
  /**
   * Holds a strong reference to the RecyclerView until the layout pass fires.
   */
  protected final class LayoutListener
  implements
    ViewTreeObserver.OnGlobalLayoutListener 
  {
    private RecyclerView recyclerView;
     
   public LayoutListener(RecyclerView recyclerView)
     {   this.recyclerView=recyclerView;  }
    
   /**
    * Once the {@linkplain #recyclerView} has been laid out, this listener removes itself
    * and adjusts the span count of its GridLayoutManager with {@linkplain #computeSpanCount(int)}.
    */
   @Override
   public final void onGlobalLayout()
   {    
       View v=recyclerView;
      // removeOnGlobalLayoutListener was added in API level 16; older versions
      // only have the deprecated removeGlobalOnLayoutListener
      if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)            
        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      else
        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      
      // Assumes the view's layout manager is a GridLayoutManager. computeSpanCount reads this
      // manager's weak reference, so a manager detached in the meantime keeps its count. The
      // result bypasses this class's setSpanCount, so the preferred count stays the base.
      final GridLayoutManager g=(GridLayoutManager)(recyclerView.getLayoutManager());
      if(g==ColumnGridLayoutManager.this)
        ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
      else
        g.setSpanCount(computeSpanCount(spanCount));
    }
    
  }

  @Override
  public void onAttachedToWindow(RecyclerView v)
  {  
	super.onAttachedToWindow(v);
    recyclerView=new WeakReference<RecyclerView>(v);
    
    // Starts from the preferred count, and leaves it as it is, so repeated attachments pick the
    // same span count.
    int spanCount=computeSpanCount(this.spanCount);
    
    super.setSpanCount(spanCount);
  }
  
   
  @Override
  public void onDetachedFromWindow(RecyclerView view,RecyclerView.Recycler recycler)
  {  super.onDetachedFromWindow(view,recycler);
     // Cleared on detach so computeSpanCount stops measuring the old view.
     recyclerView=new WeakReference<RecyclerView>(null);
   }

  /**
   * Every time setSpanCount is called, this updates
   * this manager's internal copy of the span count
   */
  @Override
  public void setSpanCount(int spanCount)
  { super.setSpanCount(spanCount);
    this.spanCount=spanCount; }
}
