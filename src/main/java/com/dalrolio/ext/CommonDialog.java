/*
 * Wraps a caller-supplied view in a full-screen, title-less, translucent dialog that has a framed
 * background and a tap-to-close image. The constructor only stores the context and the child view.
 * All view building happens in onCreate: a transparent RelativeLayout root gets a container
 * holding the child over a nine-patch background read from assets, then an image view decoded from
 * a second asset that dismisses the dialog when tapped. Because the child is added to the
 * container there, it must not already have a parent when the dialog is first shown.
 */
package com.dalrolio.ext;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class CommonDialog extends Dialog {
	/**
	 * Shared static match-parent params, used so the root layout fills the whole window.
	 */
	public static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	/**
	 * One value used two ways: as dp for the child's inset inside the container (scaled by
	 * density) and as raw pixels for the container's inset inside the root. At density 2.0 the
	 * child sits 34 px inside the container and the container sits 17 px inside the window.
	 */
	private static int margin = 17;
	private RelativeLayout mContent;
	private Context theContext = null;
	private View theChildView = null;
	private ImageView crossImageView;
	private RelativeLayout theViewContainer;

	public CommonDialog( Context theContext, View theChildView) {
		super(theContext, theme);
		this.theContext = theContext;
		this.theChildView = theChildView;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this has to stay ahead
		// of setContentView below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mContent = new RelativeLayout(theContext);
		mContent.setBackgroundColor(Color.TRANSPARENT);
		// The container is added before the close image, so the image is drawn on top of the
		// framed content.
		setUpChildView();
		setCrossView();
		setContentView(mContent, FILL);
	}

	protected void onBack() {
		this.dismiss();
	}

	private void setCrossView() {
		crossImageView = new ImageView(theContext);
		crossImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick( View v) {
				CommonDialog.this.dismiss();
			}
		});

		AssetManager assets = theContext.getAssets();
		InputStream is = null;
		try
		{
			is = assets.open("config/dialog.9.close.png");
			Bitmap bm = BitmapFactory.decodeStream(is);
			BitmapDrawable crossDrawable = new BitmapDrawable(theContext.getResources(), bm);
			crossImageView.setImageDrawable(crossDrawable);

			// Plain ViewGroup params carry no RelativeLayout rules, so the close image lands in
			// the root's top-left corner.
			mContent.addView(crossImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

		}

		catch ( Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The stream is closed on both the success and the failure path.
			if ( is != null)
			{
				try
				{
					is.close();
				}

				catch ( IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void setUpChildView() {
		theViewContainer = new RelativeLayout(theContext);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		AssetManager assets = theContext.getAssets();
		InputStream is = null;
		try
		{
			// Margins are set before the asset is opened and decoded, so the child is still inset
			// even if building the nine-patch fails.
			DisplayMetrics dm = theContext.getResources().getDisplayMetrics();

			float density = dm.density;
			lp.leftMargin = (int) (margin * density);// 水平
			lp.topMargin = (int) (margin * density);// 垂直
			lp.rightMargin = (int) (margin * density);// 水平
			lp.bottomMargin = (int) (margin * density);// 垂直

			is = assets.open("config/dialog.9.png");
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// The nine-patch chunk comes from the decoded bitmap itself. The empty padding Rect
			// means the background adds no padding of its own; the margins supply the spacing. A
			// failed decode leaves bitmap null, and the resulting exception is caught, leaving the
			// container without a background.
			NinePatchDrawable npd = new NinePatchDrawable(theContext.getResources(), bitmap, bitmap.getNinePatchChunk(),
					new Rect(0, 0, 0, 0), null);

			theViewContainer.setBackgroundDrawable(npd);
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if ( is != null)
			{
				try
				{
					is.close();
				}

				catch ( IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Runs after the try block, so the child is always added, whether or not the background
		// loaded.
		theViewContainer.addView(theChildView, lp);
		theViewContainer.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// Unlike the child margins above, these are raw pixels and are not scaled by density.
		lp1.leftMargin = margin;// 水平
		lp1.topMargin = margin;// 垂直
		lp1.rightMargin = margin;// 水平
		lp1.bottomMargin = margin;// 垂直
		mContent.addView(theViewContainer, lp1);

	}

}
