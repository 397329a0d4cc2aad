/*
 * Checks how AspectRatioImageView measures, that the recycler view drops its adapter when the
 * screen closes, and how the app sets up Glide. The view helper builds the image view from an
 * attribute set with optional aspect flags, a width ratio, a height ratio and an optional ancestor
 * id. It gives the view a 600 by 400 drawable, so every expected size follows from a 3:2 image.
 * measure applies exact specs and reports the result as "WxH".
 */
package com.mivorio.dev872461.app1007508;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final AppHost host = new AppHost();

    private AspectRatioImageView view(String flags, String widthRatio, String heightRatio, boolean parent) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (flags != null) {
            attrs.addAttribute(R.attr.aspectFlags, flags);
        }
        // Both ratios are always set, and only the flags and the ancestor id are optional.
        attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio).addAttribute(R.attr.aspectHeightRatio, heightRatio);
        if (parent) {
            attrs.addAttribute(R.attr.aspectParentId, "@id/contentAdLayout");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(host.app, set);
        ShapeDrawable drawable = new ShapeDrawable();
        // The 600 by 400 intrinsic size gives a 3:2 image; only its proportion matters to the
        // expected results.
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    private static String measure(ImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsFlags() {
        // With "width" the 300 width is kept and the height becomes 300 * 400 / 600 = 200,
        // ignoring the 900 height spec.
        assertEquals("300x200", measure(view("width", "1", "1", false), exactly(300), exactly(900)));
        // With "height" the 200 height is kept and the width becomes 200 * 600 / 400 = 300.
        assertEquals("300x200", measure(view("height", "1", "1", false), exactly(900), exactly(200)));
        // With both flags the image is fitted inside 300 by 300, where the width is the limit,
        // giving 300x200.
        assertEquals("300x200", measure(view("width|height", "1", "1", false), exactly(300), exactly(300)));
        // With no flags the exact specs come back unchanged.
        assertEquals("900x900", measure(view(null, "1", "1", false), exactly(900), exactly(900)));

        AspectRatioImageView padded = view("width", "1", "1", false);
        padded.setPadding(10, 10, 10, 10);
        // Padding is left out of the ratio: 320 minus 20 leaves 300 of content, which is 200 high,
        // and adding 20 of padding gives 220.
        assertEquals("320x220", measure(padded, exactly(320), exactly(900)));

        AspectRatioImageView empty = view("width", "1", "1", false);
        empty.setImageDrawable(null);
        // With no drawable there is no ratio, so the exact specs are returned as given.
        assertEquals("500x700", measure(empty, exactly(500), exactly(700)));
    }

    @Test
    public void aspectRatioImageViewKeepsToItsAncestorsShare() {
        FrameLayout ancestor = new FrameLayout(host.app);
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(host.app);
        ancestor.addView(middle);
        AspectRatioImageView view = view("width|height", "0.5", "1", true);
        middle.addView(view);

        // The ancestor's 400 width times 0.5 gives a 200 width, and its 400 height times 1 gives a
        // 400 height. A 3:2 fit inside 200 by 400 is 200 by 400 * 200 / 600, which is 133.
        assertEquals("200x133", measure(view, exactly(1000), exactly(1000)));

        // On a screen without that ancestor the search ends at the window's root.
        AspectRatioImageView orphan = view("width|height", "0.5", "1", true);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(orphan);
        // The result is a plain 3:2 fit inside the 1000 by 1000 spec, where 1000 * 400 / 600 =
        // 666.7 comes out as 667.
        assertEquals("1000x667", measure(orphan, exactly(1000), exactly(1000)));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenTheScreenCloses() throws Exception {
        ActivityController<Audio567507> controller = host.launchAudio(null);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        // The full close sequence detaches the list, and the test expects the adapter to be null
        // afterwards.
        controller.pause().stop().destroy();

        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsTheModuleAndBuildsWithArgb8888() throws Exception {
        // ManifestParser reads the Glide modules declared in the manifest, and exactly one,
        // GlideConfiguration, must be found.
        List<GlideModule> modules = new ManifestParser(host.app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // The format is read from Glide's private field by reflection. If that field is renamed,
        // the test fails with NoSuchFieldException.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(host.app)));
    }
}
