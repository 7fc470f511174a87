package com.weldaza.fma.views.schedule;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weldaza.fma.imaging.PhotoLoader;
import com.weldaza.fma.util.ColorUtils;
import com.weldaza.hardcorepilates.R;
import com.galrelor.domain.Staff;

/**
 * Shows an instructor's photo, name and bio. Tapping a loaded photo zooms it to fill the
 * container, and tapping again shrinks it back.
 */
public class ScheduleStaffInfoFragment extends BaseFragment {

    private ImageView instructorPhoto;

    private TextView instructorName;

    private TextView instructorBio;

    private Staff staff;

    private ImageView expandedImage;

    private View expandedContainer;

    protected final long animationDuration = 200;

    protected Animator expandAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments staff stays null, and bindStaff reads it unguarded, so this
            // argument is required.
            staff = bundle.getParcelable("ScheduleStaffInfo.ARGS_STAFF_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_schedule_staff_info, container, false);

        instructorPhoto = (ImageView)view.findViewById(R.id.instructor_pic);
        instructorName = (TextView)view.findViewById(R.id.class_instructor);
        instructorBio = (TextView)view.findViewById(R.id.staff_description);

        this.expandedImage = (ImageView)view.findViewById(R.id.expanded_image);
        // This container id comes from the design support library's R, not the app's.
        this.expandedContainer = view.findViewById(android.support.design.R.id.container);

        /* Sets Background with 80% transparency */
        final View classDetailTextBackgroundView = view.findViewById(R.id.classDetailBackground);

        int classDetailTextBackgroundColor = ContextCompat.getColor(getActivity(), R.color.classDetailTextBackground);
        classDetailTextBackgroundColor = ColorUtils.withAlpha(classDetailTextBackgroundColor, 0.8f);
        Drawable backgroundDrawable = new ColorDrawable(classDetailTextBackgroundColor);
        classDetailTextBackgroundView.setBackgroundDrawable(backgroundDrawable);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bound on every resume so the photo and text are set again when the fragment returns.
        bindStaff();
    }

    private void bindStaff()
    {
        String profilePhotoString = staff.getImageUrl();
        Context context = instructorPhoto.getContext();
        PhotoLoader.with(context)
                .load(profilePhotoString)
                .placeholderColor(instructorPhoto.getContext(), R.color.classDetailTextColor)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    // The click is attached only once an image is ready, so a pending or failed
                    // load never opens the zoom without a drawable.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Set the expanded image to toggle the expanded image when the instructor photo is clicked
                        instructorPhoto.setOnClickListener(view -> onPhotoClicked(view));
                        // Returning false lets Glide still put the drawable into the target.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(instructorPhoto);
        // The name and bio are parsed as HTML; a null bio shows empty text.
        instructorName.setText(Html.fromHtml(staff.getName()));

        if (staff.getBio() != null)
            instructorBio.setText(Html.fromHtml(staff.getBio()));
        else
            instructorBio.setText("");

    }

    private void onPhotoClicked(View view) {
        animateExpand(view, this.instructorPhoto.getDrawable());
    }

    /**
     * "Zooms" in on an image. In practice, this involves showing a zoomed-in
     * image on top of the layout, then scaling and translating it from its initial bounds to fill the
     * container.
     *
     * @param image    The view being zoomed in.
     * @param iconDrawable The drawable to show in the expanded image.
     */
    private void animateExpand(final View image, Drawable iconDrawable) {

        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (this.expandAnimator != null) {
            this.expandAnimator.cancel();
        }

        // Load the drawable into the expanded image view

        this.expandedImage.setImageDrawable(iconDrawable);

        // Alpha 0xBB is 187 of 255, which puts about 73% opaque black around the zoomed image.
        this.expandedImage.setBackgroundColor(0xBB000000);


        // Calculate the starting and ending bounds for the expanded image. Since we zoom into an image,
        // the ending bounds must have the same relationship to the container's bounds as the child, since
        // the image will eventually match the size of the container, but we need
        // to know the exact starting and ending points to scale and position the
        // view from its small thumbnail form.
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail, the final bounds are those of the container.
        image.getGlobalVisibleRect(startBounds);
        this.expandedContainer.getGlobalVisibleRect(finalBounds, globalOffset);

        // Translate the starting and ending rectangle bound, so we're working with the space relative to the container (absolute positioning vs. relative X/Y)
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Calculate the starting scale factor. The end scale factor is always 1.

        float startScale;

        // Example: a 1080x1920 container gives 0.5625 and a 200x200 thumbnail gives 1.0. That
        // takes the else branch: startScale = 200/1080 ≈ 0.185, startHeight ≈ 355.6, and
        // deltaHeight ≈ 77.8 is added above and below.
        float finalAspectRatio = (float)finalBounds.width() / finalBounds.height();
        float startAspectRatio = (float)startBounds.width() / startBounds.height();

        // Adjust the start bounds to be the same aspect ratio as the final bounds using the
        // "center crop" technique. This prevents undesirable stretching (or squishing) during the animation.
        if (finalAspectRatio > startAspectRatio) {

            // Start bounds is too short, increase the height and keep the center vertically
            startScale = (float)startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            // Rect fields are ints, so the compound assignment truncates the float delta, for
            // example 77.8 becomes a shift of 77.
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;

        } else {

            // Start bounds is too narrow.  Increase the width and keep the center horizontally
            startScale = (float)startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // Hide the thumbnail and show the zoomed-in view. When the animation begins,
        // it will position the zoomed-in view in the place of the thumbnail.
        ViewCompat.setAlpha(image, 0f);
        // The thumbnail hidden just above is made visible again only by animateCollapse's end or
        // cancel listener.
        this.expandedImage.setVisibility(View.VISIBLE);

        // Set the pivot point for SCALE_X and SCALE_Y transformations
        // to the top-left corner of the zoomed-in view (the default
        // is the center of the view).

        // Catch a NoSuchMethodError and move on
        try {
            // With the pivot at the top-left, the x/y animations place that corner while scaling
            // grows down and to the right. A NoSuchMethodError leaves the default centre pivot.
            this.expandedImage.setPivotX(0f);
            this.expandedImage.setPivotY(0f);
        } catch (NoSuchMethodError n) {

        }

        // Construct and run the parallel animation of the four translation and scale properties
        // (X, Y, SCALE_X, and SCALE_Y).

        AnimatorSet containerAnimation = new AnimatorSet();

        containerAnimation
                .play(ObjectAnimator.ofFloat(this.expandedImage, "x",
                        startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(this.expandedImage, "y",
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(this.expandedImage, "scaleX",
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(this.expandedImage,
                        "scaleY", startScale, 1f));

        containerAnimation.setDuration(this.animationDuration);
        containerAnimation.setInterpolator(new DecelerateInterpolator());

        containerAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared on end or cancel so the next expand or collapse does not cancel a
                // finished set.
                expandAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                expandAnimator = null;
            }
        });

        containerAnimation.start();

        // Stored after start so a tap during the run can cancel it. The collapse listener captures
        // these bounds and startScale, so it returns to the same thumbnail spot.
        this.expandAnimator = containerAnimation;

        // Upon clicking the zoomed-in image, it should zoom back down to the original bounds
        // and show the thumbnail instead of the expanded image.
        this.expandedImage.setOnClickListener(view -> animateCollapse(finalBounds, startBounds, startScale, image, view));
    }

    private void animateCollapse(Rect finalBounds, Rect startBounds, float startScale, View image, View expandedImage) {

        // If there's an animation in progress, cancel it
        // immediately and proceed with this one.
        if (this.expandAnimator != null) {
            this.expandAnimator.cancel();
        }

        // Animate the four positioning/sizing properties in parallel,
        // back to their original values.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator
                .ofFloat(this.expandedImage, "x", finalBounds.left,
                        startBounds.left))
                .with(ObjectAnimator
                        .ofFloat(this.expandedImage, "y", finalBounds.top,
                                startBounds.top))
                .with(ObjectAnimator
                        .ofFloat(this.expandedImage, "scaleX", 1f, startScale))
                .with(ObjectAnimator
                        .ofFloat(this.expandedImage, "scaleY", 1f, startScale));
        set.setDuration(this.animationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Both end and cancel restore the thumbnail, so an interrupted collapse never
                // leaves it invisible.
                ViewCompat.setAlpha(image, 1f);
                ScheduleStaffInfoFragment.this.expandedImage.setVisibility(View.GONE);
                expandAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                image.setAlpha(1f);
                ScheduleStaffInfoFragment.this.expandedImage.setVisibility(View.GONE);
                expandAnimator = null;
            }
        });
        set.start();

        this.expandAnimator = set;
    }
}
