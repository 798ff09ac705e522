/*
 * LinearLayout that, after every layout pass, widens or narrows the cells of the first header row
 * in tableHdr. Each header cell gets the width of the widest cell in the same column of tableBody.
 * This keeps a separately laid out header aligned with the body. It expects child views with those
 * two ids.
 */
package com.elrodex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.elrodex.gms.R;

public class ScrollingTable extends LinearLayout {
  TableLayout itemHdr;
  TableLayout itemBody;
  
  public ScrollingTable(Context context, AttributeSet attrs) {
          super(context, attrs);
  }

  public ScrollingTable(Context context) {
          super(context);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

          super.onLayout(changed, l, t, r, b);

          itemHdr = (TableLayout) findViewById(R.id.tableHdr);
          itemBody = (TableLayout) findViewById(R.id.tableBody);

          TableRow row = (TableRow) itemHdr.getChildAt(0);
          // Without a header row there are no columns to align.
          if (row == null) return;

          int colCount = row.getChildCount();
          int rowCount = itemBody.getChildCount();
          int[] maximum = new int[colCount];		// maximum widths of body cells for each column
          
          // figure out maximum widths for each column from the cells in the body rows
          for (int i=0; i<rowCount; i++) {
      			View rowView = itemBody.getChildAt(i);
  	        // Non-row children of the body are skipped.
  	        if (rowView instanceof TableRow) {
  	        	TableRow bodyRow = (TableRow) rowView;
	            for (int j=0; j<colCount; j++) {
		            	View colView = bodyRow.getChildAt(j);		            	
		            	// Rows with fewer cells than the header add nothing for the missing
		            	// columns.
		            	if (colView != null) {
			            	int colWidth = colView.getWidth();
			            	if (maximum[j] < colWidth) {
			            		maximum[j] = colWidth;
			            	}
	             	}
            }
  	        }
          }
          boolean updated = false;
          
          // set widths of header cells that differ from the calculated maximum
          for (int k=0; k<colCount; k++) {
	    			View view = row.getChildAt(k);
            // A header cell is set to the measured maximum whether it is narrower or wider. For
            // example, body cells 80 and 120 wide make a 100-wide header cell 120.
            if (view.getWidth() != maximum[k]) {
        			// TableRow's layout params extend LinearLayout.LayoutParams, which is why this
        			// cast holds for header cells.
        			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        			layoutParams.width = maximum[k];
              updated = true;
            }
          }
          // requestLayout schedules another pass that runs this method again; once widths match,
          // nothing changes and no further pass is requested.
          if(updated){
                  row.requestLayout();
          }
  }
}
