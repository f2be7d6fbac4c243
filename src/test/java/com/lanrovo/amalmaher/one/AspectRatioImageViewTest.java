/*
 * Checks under Robolectric how AspectRatioImageView sizes itself from its drawable's intrinsic
 * shape. It scales along the dimensions it is allowed to adjust, falls back to plain ImageView
 * sizing when the drawable has no size, and caps itself by a fraction of an ancestor found by id.
 * Each case builds a view from an attribute set, gives it a drawable, measures it with chosen
 * specs and compares the result as one WIDTHxHEIGHT string.
 */
package com.lanrovo.amalmaher.one;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * Every view looks up android:id/list and uses the same ratio for width and height, while
     * adjust takes flag text such as width|height.
     */
    private AspectRatioImageView view(String adjust, String ratio) {
        return new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.ratioViewId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, ratio)
                .addAttribute(R.attr.heightRatio, ratio)
                .build());
    }

    /**
     * A ShapeDrawable lets the test set the intrinsic size directly, and that size is what sets
     * the aspect ratio.
     */
    private static ShapeDrawable image(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * Returns a string such as 300x150, so a single assertEquals checks both dimensions and shows
     * both when it fails.
     */
    private static String measure(ImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void keepsTheDrawablesAspectRatio() {
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        AspectRatioImageView both = view("width|height", "1");
        both.setImageDrawable(image(200, 100));
        // The image is 2:1 and both dimensions may adjust up to 300, so the width takes 300 and
        // the height follows at 150.
        assertEquals("300x150", measure(both, atMost300, atMost300));

        AspectRatioImageView widthOnly = view("width", "1");
        widthOnly.setImageDrawable(image(400, 300));
        // EXACTLY fixes the width at 200, and the 4:3 image gives a height of 200*3/4 = 150.
        assertEquals("200x150", measure(widthOnly, MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), atMost300));

        AspectRatioImageView heightOnly = view("height", "1");
        heightOnly.setImageDrawable(image(400, 300));
        // Here the height is fixed at 150, so the width follows as 150*4/3 = 200.
        assertEquals("200x150", measure(heightOnly, atMost300, MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY)));

        // Half of the 240x240 ancestor caps the 300x300 that the spec allows.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(240, 240));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView capped = view("width|height", "0.5");
        parent.addView(capped);
        capped.setImageDrawable(image(200, 100));
        // The cap is 0.5 of 240, which is 120 wide, and the 2:1 image then makes it 60 high.
        assertEquals("120x60", measure(capped, atMost300, atMost300));

        AspectRatioImageView noSize = view("width|height", "1");
        // A ColorDrawable has no intrinsic size, so the expected result is whatever a plain
        // ImageView measures for the same drawable.
        noSize.setImageDrawable(new ColorDrawable());
        ImageView plain = new ImageView(activity);
        plain.setImageDrawable(new ColorDrawable());
        assertEquals(measure(plain, atMost300, atMost300), measure(noSize, atMost300, atMost300));

        // In a shown window, a sibling with the id is passed over up to the window root.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(shown);
        View sibling = new View(shown);
        sibling.setId(android.R.id.list);
        root.addView(sibling);
        AspectRatioImageView attached = view("width|height", "0.5");
        root.addView(attached);
        shown.setContentView(root);
        attached.setImageDrawable(image(200, 100));
        // The sibling is not an ancestor, so no cap applies and the result matches the uncapped
        // first case.
        assertEquals("300x150", measure(attached, atMost300, atMost300));
    }
}
