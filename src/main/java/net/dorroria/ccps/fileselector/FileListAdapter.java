/*
 * Displays a list of File objects as rows in the file picker, each with a folder or file icon, the
 * name, and an optional select icon. The list it shows is supplied by FileSelectorActivity through
 * setListItems, and it is emptied through clear. For a folder row, getView lists that folder's
 * children to decide whether the folder itself may be picked. Touching the select icon calls back
 * into the activity's selectFile.
 */
package net.dorroria.ccps.fileselector;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dorroria.ccps.R;

public final class FileListAdapter extends BaseAdapter {
	
	/**
	 * Pattern that every child of a folder must fully match before the folder can be picked; null
	 * turns the folder check off.
	 */
	private String folderFilterAcceptRegex;
	/**
	 * Starts as the adapter's own empty list but is replaced by the activity's list in
	 * setListItems, after which both share one object.
	 */
	protected List<File> files = new ArrayList<>();
	protected FileSelectorActivity fileSelectorActivity;	
	
	public FileListAdapter(FileSelectorActivity fileSelectorActivity, String folderFilterAcceptRegex) {
		this.fileSelectorActivity = fileSelectorActivity;
		this.folderFilterAcceptRegex = folderFilterAcceptRegex;	
	}
			
	@Override
	public final int getCount() {
		return files.size();
	}

	/**
	 * Rows are looked up by position in the activity's list, so item and id lookups are not used.
	 */
	@Override
	public final Object getItem(int i) {
		return null;
	}

	@Override
	public final long getItemId(int i) {
		return 0;
	}
	
	public final void clear() {
		files.clear();
	}
	
	public final void setListItems(ArrayList<File> list) {
		// Keeps the caller's reference rather than copying it, so a later clear() also empties the
		// caller's list.
		files = list;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;		
		ViewHolder holder;

		// A new row is inflated and its child views are cached in a ViewHolder tag; recycled rows
		// reuse that tag instead of repeating findViewById.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(fileSelectorActivity);
			view = inflater.inflate(R.layout.file, parent, false);
			
			holder = new ViewHolder();
			holder.layoutView = view.findViewById(R.id.folder_layout);
			holder.nameView = view.findViewById(R.id.folder_name);
			holder.iconView = view.findViewById(R.id.folder_icon);
			holder.selectIconView = view.findViewById(R.id.select_icon);
						
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}		
		
		final File file = files.get(position);
		
		holder.nameView.setText(file.getName());
		
		Drawable icon;
		if (file.isDirectory()) {
		    icon = fileSelectorActivity.getResources().getDrawable(R.drawable.ic_folder);
        } else {
            icon = fileSelectorActivity.getResources().getDrawable(R.drawable.ic_file);
        }
		
        holder.iconView.setImageDrawable(icon);
	    
		// A folder is only selectable when it is non-empty and holds nothing but matching files
		boolean enableSelect = true;
		// Plain files always get a select icon. For example, with a pattern ending in .gpkg, a
		// folder holding a.gpkg and a subfolder is not selectable, because the subfolder fails
		// isFile.
		if (file.isDirectory() && folderFilterAcceptRegex != null) {
		    File[] curFiles = file.listFiles();
	        if (curFiles == null || curFiles.length <= 0) {
	            enableSelect = false;
	        } else {
    	        for (File curFile : curFiles) {
    	            if (!curFile.isFile() || !curFile.getName().matches(folderFilterAcceptRegex)) {
    	                enableSelect = false;
    	                break;
    	            }
    	        }
	        }
		}
		
		final ViewHolder selectHolder = holder;		
		if (enableSelect) {
        	holder.selectIconView.setImageDrawable(fileSelectorActivity.getResources().getDrawable(R.drawable.unselect));
        	// The listener is set on every bind, so a recycled row always selects the file it
        	// currently shows. Returning true consumes the touch, and selectFile ends the
        	// activity.
        	holder.selectIconView.setOnTouchListener(new View.OnTouchListener() {
	    		@SuppressLint("ClickableViewAccessibility")
	    		@Override	    		
	    		public final boolean onTouch(View view, MotionEvent evt) {
	    			selectHolder.selectIconView.setImageDrawable(fileSelectorActivity.getResources().getDrawable(R.drawable.select));
	    			fileSelectorActivity.selectFile(file);
	    			return true;
	    		}            				
	    	});
		} else {
			// Both the icon and the listener are cleared so that a view recycled from a selectable
			// row does not keep them.
			holder.selectIconView.setImageDrawable(null);
			holder.selectIconView.setOnTouchListener(null);
		}
        
		// Rows alternate in colour: even positions such as 0 are black, and odd positions such as
		// 1 are dark gray.
		if (position % 2 == 0) {
			holder.layoutView.setBackgroundColor(Color.BLACK);
		} else {
			holder.layoutView.setBackgroundColor(Color.DKGRAY);
		}
		
		return view;
	}
	
	static final class ViewHolder {
		LinearLayout layoutView;
		TextView nameView;
		ImageView iconView;
		ImageView selectIconView;		
	}
}
