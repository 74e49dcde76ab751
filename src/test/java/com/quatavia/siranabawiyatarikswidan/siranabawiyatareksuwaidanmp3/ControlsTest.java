/*
 * Checks the app's custom views, layout manager, preference and manifest entry one at a time, each
 * built directly in code against a plain Robolectric activity rather than through an app screen.
 * Attributes come from Robolectric's attribute-set builder, and private fields are read with
 * ReflectionHelpers, so renaming the fields read in the panel test breaks it. Sizes are given as
 * measure specs and the main looper is idled wherever layout work is posted.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity as the
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelTakesItsDurationOr300() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "500").build();
        // The attribute is given as the string "500"; the panel parses it into its private
        // duration.
        assertEquals(500, (int) ReflectionHelpers.getField(new SlidingPanel(activity, attrs), "duration"));
        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // Without the attribute the duration falls back to 300, and the animation is built either
        // way.
        assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));
        assertNotNull(ReflectionHelpers.getField(plain, "animation"));
    }

    /**
     * The drawable's intrinsic 200 by 100 gives a 2:1 ratio; aspectAncestor names
     * android.R.id.content, which only the ancestor test provides.
     */
    private AspectRatioImageView image(String flags, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMeasure, flags)
                .addAttribute(R.attr.aspectWidthRatio, widthRatio)
                .addAttribute(R.attr.aspectAncestor, "@android:id/content")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsFlags() {
        AspectRatioImageView view = image("heightFromWidth", "1.0");
        // Width fixed at 300, so the height follows the 2:1 drawable: 300 / 2 = 150, well under
        // the 1000 allowed.
        view.measure(exactly(300), atMost(1000));
        assertEquals(150, view.getMeasuredHeight());

        view = image("widthFromHeight", "1.0");
        // Height fixed at 100 gives a width of 100 * 2 = 200.
        view.measure(atMost(1000), exactly(100));
        assertEquals(200, view.getMeasuredWidth());

        view = image("heightFromWidth|widthFromHeight", "1.0");
        // With both flags and 300 allowed each way, the width takes all 300 and the height follows
        // at 150, which still fits.
        view.measure(atMost(300), atMost(300));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out, so its 400 can only reach the view through
        // these layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = image("heightFromWidth", "0.5");
        ancestor.addView(view);
        view.measure(exactly(300), atMost(1000));
        // The ancestor's 400 at ratio 0.5 leaves 200 of width, so the height is 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void columnGridLayoutManagerPicksTheSpanCountFromTheCanonicalWidth() {
        int canonical = ScreenUtils.getCanonicalWidth(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        // The list is one and a half canonical widths wide, rounded down by integer division; for
        // example 360 gives 540. The height of 100 plays no part.
        root.addView(recyclerView, new FrameLayout.LayoutParams(canonical * 3 / 2, 100));
        activity.setContentView(root);
        // Runs the posted layout pass, in which the manager sets its span count.
        shadowOf(Looper.getMainLooper()).idle();
        // Columns of half the canonical width fit three times into one and a half of it.
        assertEquals(3, manager.getSpanCount());
        // Attached again, it picks the same count.
        root.removeView(recyclerView);
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void customCheckboxPreferenceTitleWrapsInThePreferencesFragment() {
        // An activity that the manifest does not declare runs under the application's theme.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment before returning, so its preference manager exists for
        // the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        PreferenceScreen screen = fragment.getPreferenceManager().createPreferenceScreen(host);
        CustomCheckboxPreference custom = new CustomCheckboxPreference(host);
        custom.setTitle("A title");
        // A stock checkbox preference under the same theme serves as the contrast case.
        CheckBoxPreference plain = new CheckBoxPreference(host);
        plain.setTitle("Another title");
        screen.addPreference(custom);
        screen.addPreference(plain);
        fragment.setPreferenceScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment.getListView();
        // Measuring and laying out by hand makes the RecyclerView bind a child for each
        // preference, in the order they were added.
        list.measure(exactly(480), exactly(800));
        list.layout(0, 0, 480, 800);
        TextView customTitle = list.getChildAt(0).findViewById(android.R.id.title);
        TextView plainTitle = list.getChildAt(1).findViewById(android.R.id.title);
        // Integer.MAX_VALUE means the custom title may use any number of lines, while the stock
        // title stays at one.
        assertEquals(Integer.MAX_VALUE, customTitle.getMaxLines());
        assertEquals(1, plainTitle.getMaxLines());
    }

    @Test
    public void soundboardIntentReceiverIsDeclared() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // getReceiverInfo throws NameNotFoundException when no such receiver is declared, so the
        // lookup itself is the check.
        assertNotNull(pm.getReceiverInfo(new ComponentName(RuntimeEnvironment.getApplication(), SoundboardIntentReceiver.class), 0));
    }
}
