/*
 * Lets the user browse the filesystem and return one file, or a qualifying folder, to the caller.
 * onCreate takes a start directory and filter patterns from the launching intent, sets path and
 * seeds the breadcrumb. Each onResume rebuilds the view and calls fillList. fillList reads path
 * and fills a list that the adapter shares. Clicks either descend, pushing onto the breadcrumb, or
 * call selectFile, which sets the result URI and finishes. Back pops the breadcrumb until the
 * start directory is reached.
 */
package net.dorroria.ccps.fileselector;

import android.app.ListActivity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.dorroria.ccps.R;
import net.dorroria.ccps.script.FileManager;
import net.dorroria.ccps.util.EnvironmentFactory;

public class FileSelectorActivity extends ListActivity {
			
	/**
	 * Stack of visited paths whose last entry is the directory currently shown.
	 */
	private ArrayList<String> breadcrumb = new ArrayList<>();
	private ArrayList<File> list = new ArrayList<>();
	/**
	 * Orders entries by name without regard to case, so "b" sorts between "A" and "C".
	 */
	private Comparator<File> comparator = (file, file1) -> file.getName().compareToIgnoreCase(file1.getName());
	/**
	 * Accepts directories whose names do not start with a dot.
	 */
	private FileFilter dirFilter = file -> {
		String fileName = file.getName();
		return file.isDirectory() && !fileName.startsWith(".");
	};    
    /**
     * A "NONE" pattern hides all files, and null accepts every non-hidden file. Otherwise
     * String.matches requires the whole name to match, so a pattern ending in .gpkg accepts a.gpkg
     * but not a.gpkg.bak.
     */
    private FileFilter fileFilter = file -> {
        String fileName = file.getName();
        return !"NONE".equalsIgnoreCase(this.fileFilterAcceptRegex) && file.isFile() && !fileName.startsWith(".") && (this.fileFilterAcceptRegex == null || fileName.matches(this.fileFilterAcceptRegex));
    };

	private FileListAdapter adapter;
	private File rootDir;
	private String path;
	private String fileFilterAcceptRegex = null;

    @Override
  	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);

        fileFilterAcceptRegex = getIntent().getStringExtra("FileFAR");
        String folderFilterAcceptRegex = getIntent().getStringExtra("FolderFAR");
        String lastOpenedDirectory = getIntent().getStringExtra("LastOpenedDirectory");
        // Falls back to external storage when the extra is absent, empty, or not a directory.
        if (lastOpenedDirectory != null && lastOpenedDirectory.length() > 0 && FileManager.isDirectory(lastOpenedDirectory)) {
            rootDir = new File(lastOpenedDirectory);
        } else {
            rootDir = EnvironmentFactory.getExternalStorageDirectory();
        }
		path = rootDir.getAbsolutePath();

		updateBreadcrumb(true);
		
		adapter = new FileListAdapter(this, folderFilterAcceptRegex);
		setListAdapter(adapter);
  	}
          
  	@Override
    protected void onResume() {
    	super.onResume();
    	// The layout is set again on each resume, and the list is then rebuilt from the current
    	// path.
    	setContentView(R.layout.explorer);
    	fillList();
    }
    
    @Override
    public void onBackPressed() {
    	updateBreadcrumb(false);
    }
        
    private void updateBreadcrumb(boolean add) {
    	if (add) {
    		breadcrumb.add(path);
    	} else {
    		// Back at the start directory closes the picker. Otherwise the top entry is popped, so
    		// [/a, /a/b] becomes [/a] with path /a. A single-entry stack is left unchanged.
    		if (rootDir.getAbsolutePath().equals(path)) {
    			finish();
    		} else {
	    		int size = breadcrumb.size();
	    		if (size > 1) {
		    		breadcrumb.remove(size-1);
					path = breadcrumb.get(size - 2);					
					fillList();
	    		}
    		}
    	}
    }
        
    private void fillList() {    	    	
    	this.setTitle(path);
    	
		// After the first fill this also empties list, because the adapter holds the same object;
		// without it, entries would pile up across refreshes.
		adapter.clear();
    	
    	File pathDir = new File(path);
    	
    	File[] dirList = pathDir.listFiles(dirFilter);

    	if (dirList != null) {
    		Arrays.sort(dirList, comparator);
    		
    		// The ".." entry goes first and only when a parent exists. It is added only if the
    		// directory listing succeeded.
    		if (pathDir.getParent() != null) {
    			list.add(new File(pathDir, ".."));
    		}
    		
    		for (File curFile : dirList) {
    			list.add(curFile);
    		}
    	}
        
    	File[] fileList = pathDir.listFiles(fileFilter);
    	if (fileList != null) {
    		Arrays.sort(fileList, comparator);

    		for (File curFile : fileList) {
    			list.add(curFile);
    		}
    	}
		
 		adapter.setListItems(list);        
        adapter.notifyDataSetChanged();
        getListView().setSelection(0);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);

    	// Positions match the adapter rows because the adapter displays this same list.
    	File curFile = list.get(position);
    	if (curFile != null) {
	    	path = curFile.getAbsolutePath();
	
	    	if (curFile.getName().equals("..")) {
	    		// For /sdcard/Docs/.., getParentFile gives /sdcard/Docs and getParent gives
	    		// /sdcard.
	    		path = curFile.getParentFile().getParent();
	    	}
	    	
	    	this.setTitle(path);
	    	
	    	// Going up through ".." also pushes a new breadcrumb entry, so back afterwards returns
	    	// to the folder that was left.
	    	if (curFile.isDirectory()) {
	    		updateBreadcrumb(true);
	    		fillList();
	    	} else {
	    		selectFile(curFile);
	    	}
    	}
  	}
    
    public final void selectFile(File file) {
    	// The chosen file travels back as a file URI on the launching intent with RESULT_OK.
    	getIntent().setData(Uri.fromFile(file));
    	setResult(RESULT_OK, getIntent());
		finish();
    }
}
