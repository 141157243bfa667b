/*
 * Serializable, script-facing set of capture options for a media session: manual, picker and
 * multi-select flags, all false by default, plus a storage path and the captured media list.
 */
package net.dorroria.ccps.script;

import java.io.Serializable;
import java.util.List;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.media.Media;

public abstract class CaptureSession implements Serializable {
	private static final long serialVersionUID = 1541796160228683282L;

	private boolean manualMode = false;
	private boolean pickerMode = false;
	private boolean multiSelect = false;

	/**
	 * Transient, so a session restored by default deserialization starts with null here.
	 */
	transient protected List<Media> mediaItems;
	String storagePath;

	@ScriptCallable
	public void setManualMode(Boolean manualMode) {
		this.manualMode = manualMode;
	}

	@ScriptCallable
	public boolean isManualMode() {
		return manualMode;
	}

	@ScriptCallable
	public boolean isPickerMode() {
		return pickerMode;
	}

	@ScriptCallable
	public void setPickerMode(boolean pickerMode) {
		this.pickerMode = pickerMode;
	}

	@ScriptCallable
	public boolean isMultiSelect() {
		return multiSelect;
	}

	@ScriptCallable
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	@ScriptCallable
	public List<Media> getMediaItems() {
		// Returns the live list rather than a copy, so changes made by the caller alter the
		// session's items.
		return mediaItems;
	}

	@ScriptCallable
	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

}
