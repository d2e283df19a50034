// Stand-in for com.flipboard.bottomsheet.BottomSheetLayout of Flipboard's bottomsheet library (not served by any
// registry here): a FrameLayout whose first child is the content; a sheet is shown at the bottom over it, above a
// dimmed layer that takes the sheet away when touched.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    private View dimView;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows sheetView at the bottom, over the content, in place of any sheet already shown.
     */
    public void showWithSheetView(View sheetView) {
        dismissSheet();

        dimView = new View(getContext());
        dimView.setBackgroundColor(0x80000000);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ViewGroup.LayoutParams own = sheetView.getLayoutParams();
        int height = own != null ? own.height : LayoutParams.WRAP_CONTENT;
        this.sheetView = sheetView;
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            removeView(dimView);
            sheetView = null;
            dimView = null;
        }
    }
}
