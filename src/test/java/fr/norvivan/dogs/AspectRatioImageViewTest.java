package fr.norvivan.dogs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The view sizes itself from its attributes, the drawable's proportions and an ancestor.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * One screen hosts every view of the test; the last case makes one of them its content view.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	
	private AspectRatioImageView view(String adjust, String ratio, int drawableWidth, int drawableHeight)
	{
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (ratio != null)
			attrs.addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio)
			.addAttribute(R.attr.ratioTargetId, "@id/recycler");
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		return view;
	}
	
	/**
	 * EXACTLY specs on both sides, so any measured size other than these shows that the view
	 * overrode them.
	 */
	private static void measure(AspectRatioImageView view, int width, int height)
	{
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
		MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	@Test
	public void sizesFromDrawableProportionsAndAncestorRatio()
	{
		// Both sides: fits the drawable in the space, keeping its proportions
		AspectRatioImageView both = view("width|height", null, 100, 50);
		// A 2:1 drawable 300 wide needs 150 high, which fits under 200, so the width is kept.
		measure(both, 300, 200);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		
		// Width kept, height from the drawable's aspect; and the other way round
		AspectRatioImageView width = view("width", null, 100, 50);
		measure(width, 200, 999);
		assertEquals(200, width.getMeasuredWidth());
		assertEquals(100, width.getMeasuredHeight());
		AspectRatioImageView height = view("height", null, 100, 50);
		measure(height, 999, 100);
		// A height of 100 on a 2:1 drawable gives a width of 200; the 999 offered is ignored.
		assertEquals(200, height.getMeasuredWidth());
		
		// Half of the 400 px ancestor named by ratioTargetId caps the space
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		AspectRatioImageView capped = view("width|height", "0.5", 100, 100);
		ancestor.addView(capped);
		// The ancestor is never measured or laid out; only these layout params carry its 400 px.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// 0.5 of 400 is 200, below the 300 offered, so both sides shrink to 200.
		measure(capped, 300, 300);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(200, capped.getMeasuredHeight());
		
		// No ancestor carries the id: the climb ends at the window's root and the space is kept
		AspectRatioImageView unmatched = view("width|height", "0.5", 100, 100);
		activity.setContentView(unmatched);
		measure(unmatched, 300, 300);
		assertEquals(300, unmatched.getMeasuredWidth());
	}
}
