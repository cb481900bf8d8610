/*
 * Base class for the app's pages: it reads each page's settings from its arguments Bundle and
 * works out the content width from the screen size and orientation. Subclasses call
 * super.onCreateView first and then use contentwidth to size their own inflated layout. On every
 * resume it calls loadViewData and then updateViewData, hooks that subclasses override to fill
 * their views; setupView and step are further hooks whose base versions do nothing beyond logging.
 */
package com.alravio.aefis;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base fragment that computes the content width and layout metrics from the screen size.
 */
class FragmentCustom extends Fragment{
	/**
	 * Bundle keys shared by the subclasses' newInstance factories and by onCreateView below.
	 */
	static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";
	static final String ARG_TITLE = "ARG_TITLE";
	static final String ARG_HASSV = "ARG_HASSV";
	static final String ARG_HASTEXTFIELDS = "ARG_HASTEXTFIELDS";
	static final String ARG_HASBACKBUTTON = "ARG_HASBACKBUTTON";
	static final String ARG_HASNARROWWIDTH = "ARG_HASNARROWWIDTH";
	static final String ARG_UPDATEINTERVALMSEC = "ARG_UPDATEINTERVALMSEC";
	private int mSectionNumber=0;
	private String mTitle="";
	private boolean hasSV=false;
	private boolean hasTextFields=false;
	private boolean hasBackButton=false;
	private boolean hasNarrowWidth=false;
	private int mUpdateIntervalMSec=0;
	/**
	 * Visible to subclasses and valid only after this class's onCreateView has run.
	 */
	int contentwidth;
    /**
     * These defaults stay in use when no activity is attached at view creation.
     */
    private int framew=480;
	private int frameh=640;
    private int x1,x2,x2in,x1in;
	private int ef,eh,esp;
    private int dx=480; // inner width between x1in and x2in
    private int ymax=0;


    /**
     * From API 30 on, this uses the window bounds and subtracts the left and right system-bar
     * insets only in landscape on screens whose smallest width is under 600dp; for example, bounds
     * 2400 wide with a 144 right inset give 2256. Older versions use the display metrics width.
     */
    public static int getScreenWidth(Activity activity) {
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            Rect bounds = windowMetrics.getBounds();
            Insets wi = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (activity.getResources().getConfiguration().smallestScreenWidthDp < 600) {
                    width = bounds.width() - (wi.right + wi.left) ;
                } else {
                    width = bounds.width() ;
                }
            } else {
                width = bounds.width() ;
            }
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            width = dm.widthPixels;
        }
        return width;
    }

    /**
     * Mirrors getScreenWidth, but it removes only the bottom inset, and older versions fall back
     * to the display metrics height.
     */
    public static int getScreenHeight(Activity activity) {
        int height;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            WindowInsets windowInsets = windowMetrics.getWindowInsets();
            Rect bounds = windowMetrics.getBounds();
            Insets wi = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            // small landscape screens use the full height; otherwise subtract the bottom inset
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (activity.getResources().getConfiguration().smallestScreenWidthDp < 600) {
                    height = bounds.height() ;
                } else {
                    height = bounds.height() - wi.bottom;
                }
            } else {
                height = bounds.height() - wi.bottom;
            }
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            height = dm.heightPixels;
        }
        return height;
    }

	public FragmentCustom() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the fields keep their defaults: section 0, empty title, all flags
		// false, interval 0.
		if (args != null) {
			mSectionNumber = args.getInt(ARG_SECTION_NUMBER);
			mTitle = args.getString(ARG_TITLE);
			hasSV = args.getBoolean(ARG_HASSV);
			hasTextFields = args.getBoolean(ARG_HASTEXTFIELDS);
			hasBackButton = args.getBoolean(ARG_HASBACKBUTTON);
			hasNarrowWidth = args.getBoolean(ARG_HASNARROWWIDTH);
			mUpdateIntervalMSec = args.getInt(ARG_UPDATEINTERVALMSEC);
		}
		Log.d("FragmentCustom", "FragmentCustom.OnCreateView " + mSectionNumber + ". " + mTitle);
		View rootView=null;

        FragmentActivity activity = getActivity();
		if (activity != null) {
            framew = getScreenWidth(activity);
            frameh = getScreenHeight(activity);
		}

        // Orientation is judged by comparing width with height, not by the configuration; for
        // example, a 2256 by 1080 frame marked narrow gets a contentwidth of 1080.
        if (framew<frameh) {
            // Portrait mode: use the full width
            contentwidth=framew;
        } else if (hasNarrowWidth) {
            // Landscape mode, fragment set as narrow: use the height as width
            contentwidth=frameh;
        } else {
            // Landscape mode, fragment set as wide
            contentwidth=framew;
        }
        // ef 22 gives eh = (int)48.4 = 48 and esp = 12; for 2256 by 1080 this gives x1 = 588 and
        // x2 = 1668, the inset edges 600 and 1656, and dx = 1056.
        ef=22;
        eh=(int)(2.2f*ef);
        esp=eh/4;
        x1=(framew-contentwidth)/2;
        x2=(framew+contentwidth)/2;
        x1in=x1+esp;
        x2in=x2-esp;
        dx=x2in-x1in;
        ymax=0;
        // The result is null because subclasses inflate and return their own layout.
        return rootView;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // hide keyboard when entering a fragment
		Log.d("", "FragmentCustom.onActivityCreated");
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View currentFrag = getView();
            // getView can be null here when the page has no view, so the keyboard is hidden only
            // when both the service and the view exist.
            if (imm != null && currentFrag !=null) {
                imm.hideSoftInputFromWindow(currentFrag.getWindowToken(), 0);
            }
		}
	}

	@Override
	public void onResume() {
        Log.d("", "FragmentCustom.onResume");
		super.onResume();
		// loadViewData runs first, so a subclass such as the sensor status page shows the current
		// preferences each time it resumes.
		loadViewData();
        updateViewData();
	}

    // METHODS
	void setupView (ViewGroup rootView ) {
		// The base version only logs; subclasses call it from their overrides.
		Log.d("FragmentCustom","FragmentCustom.setupview num children="+rootView.getChildCount());
    }

	/**
	 * Hook for subclasses to copy stored settings into their views; called from onResume.
	 */
	void loadViewData() {
        Log.d("", "FragmentCustom.loadViewData");
    }

    /**
     * Hook called after loadViewData on each resume.
     */
    void updateViewData() {
        Log.d("", "FragmentCustom.updateViewData");
    }

	/**
	 * Periodic hook with an iteration counter; the base version does nothing.
	 */
	public void step(int iter) { }


}
