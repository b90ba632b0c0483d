/*
 * Background intent service that writes a string from an incoming intent to a named file under the
 * external storage directory. onHandleIntent chooses the content and file name. write then builds
 * a StreamWriter from combined key parts and resolves the file. It rejects any path that
 * canonically leaves the storage root and hands the stream to the writer.
 */
package com.robotium.recorder.executor.writer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import com.robotium.recorder.executor.config.RecorderConstants;
import com.robotium.recorder.executor.view.StreamWriter;
import com.robotium.recorder.executor.view.ViewUtils;
import com.robotium.recorder.executor.views.ViewListeners;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the data received with an intent to a file on external storage.
 * 
 */
public class Instructions extends IntentService {
	private static final String[] strings;
	static {
		String[] strings_temp = new String[4];
		int stringsCount = 0;
		int stringIndex = -1;
		while (true) {
			String obfuscatedString = "";
			switch (stringIndex) {
			case 0:
				strings_temp[stringsCount] = obfuscatedString.intern();
				stringsCount = 2;
				obfuscatedString = "";
				stringIndex = 1;
				continue;
			case 1:
				strings_temp[stringsCount] = obfuscatedString.intern();
				stringsCount = 3;
				obfuscatedString = "";
				stringIndex = 2;
				continue;
			case 2:
				strings_temp[stringsCount] = obfuscatedString.intern();
				strings = strings_temp;
				break;
			default:
				strings_temp[stringsCount] = obfuscatedString.intern();
				stringsCount = 1;
				obfuscatedString = "";
				stringIndex = 0;
				continue;
			}
			break;
		}
	}

	/**
	 * The system instantiates the service through this no-argument constructor, so the worker name
	 * comes from slot 0.
	 */
	public Instructions() {
		super(strings[0]);
	}
	public Instructions(String name) {
		super(name);
	}
	@Override
	protected void onHandleIntent(Intent work) {
		String action = work.getAction();
		String xml = action;
		// While EventWriter is disabled, any action is accepted and the action string itself is
		// written. Otherwise only the slot-3 action is processed and the content comes from the
		// slot-1 extra, so any other action returns with nothing written.
		if (!EventWriter.disabled) {
			if (!action.equals(strings[3])) {
				return;
			}
			xml = work.getStringExtra(strings[1]);
		}
		// The file name comes from the same extra in both modes.
		String fileName = work.getStringExtra(strings[2]);
		write(fileName, xml);
	}

	public void write(String fileName, String xml) {
		StreamWriter writer = new StreamWriter(ViewUtils.combine(ViewListeners.slotOrder, RecorderConstants.SLOT_ORDER_PART), ViewUtils.combine(ViewListeners.emptyBytes, RecorderConstants.EMPTY_BYTES_PART));
		DataOutputStream dos = null;
		File sdCard = Environment.getExternalStorageDirectory();
		File file = new File(sdCard, fileName);
		// For example, the name "../x" resolves above the storage root, fails the prefix check,
		// and nothing is written.
		if (!isWithin(sdCard, file)) {
			return;
		}
		try {
			dos = new DataOutputStream(new FileOutputStream(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		writer.write( dos, fileName, xml);
	}

	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as "/sdcard2/f" from matching the base
			// "/sdcard"; an IOException while resolving paths counts as outside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
