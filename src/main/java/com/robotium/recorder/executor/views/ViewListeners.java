package com.robotium.recorder.executor.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.robotium.recorder.executor.view.Reflect;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ViewListeners {

	/**
	 * Follows three reads in a chain: field [1] of the view as declared in AdapterView, then field
	 * [0] of that object as declared in the class named by [2], then field [3] as declared in
	 * ListPopupWindow; the last object is cast, so a value of another type throws
	 * ClassCastException.
	 */
	public static AdapterView.OnItemClickListener getItemClickListener(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {

		Object listenerInfo = new Reflect(view).field(lookupStrings[1]).declaredIn(android.widget.AdapterView.class).get(Object.class);

		Object listenersPopup = new Reflect(listenerInfo).field(lookupStrings[0]).declaredIn(Class.forName(lookupStrings[2])).get(Object.class);
		Object popup = new Reflect(listenersPopup).field(lookupStrings[3]).declaredIn(android.widget.ListPopupWindow.class).get(Object.class);

		return (AdapterView.OnItemClickListener) popup;
	}

	/**
	 * Walks view, first child, listener info, PopupMenu, listener, and returns null as soon as any
	 * exact-class check fails; because != compares classes exactly, a subclass of the expected
	 * type also yields null.
	 */
	public static PopupMenu.OnMenuItemClickListener getMenuItemClickListener(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		if (view.getClass() != Class.forName(lookupStrings[28])) return null;

		ViewGroup actionMenuPresenterLayout = (ViewGroup) view;
		// Guards getChildAt(0), which would give no child to call getClass on when the group is
		// empty.
		if (actionMenuPresenterLayout.getChildCount() <= 0) return null;
		View overflowMenuButton = actionMenuPresenterLayout.getChildAt(0);

		if (overflowMenuButton.getClass() != Class.forName(lookupStrings[25])) return null;
		Object listenerInfo = new Reflect(overflowMenuButton).field(lookupStrings[24]).declaredIn(android.widget.AdapterView.class).get(Object.class);

		Class<?> listenerInfoClass = Class.forName(lookupStrings[27]);
		if (listenerInfo.getClass() != listenerInfoClass) return null;
		PopupMenu overflowMenu = new Reflect(listenerInfo).field(lookupStrings[23]).declaredIn(listenerInfoClass).get(PopupMenu.class);

		return new Reflect(overflowMenu).field(lookupStrings[26]).declaredIn(PopupMenu.class).get(PopupMenu.OnMenuItemClickListener.class);
	}

	/**
	 * Mirrors getMenuItemClickListener but uses its own indices (17, 13, 16, 15, 14) and installs
	 * the listener through the public PopupMenu setter; returns true only when every class check
	 * passes and the setter runs.
	 */
	public static boolean setMenuItemClickListener(View view, PopupMenu.OnMenuItemClickListener listener) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		boolean overflowMenuChanged = false;

		if (view.getClass() == Class.forName(lookupStrings[17])) {
			ViewGroup overflowView = (ViewGroup) view;
			if (overflowView.getChildCount() > 0) {
				View overflowMenuLayout = overflowView.getChildAt(0);

				if (overflowMenuLayout.getClass() == Class.forName(lookupStrings[13])) {
					Object listenersInfo = new Reflect(overflowMenuLayout).field(lookupStrings[16]).declaredIn(android.widget.AdapterView.class).get(Object.class);

					Class<?> listenersInfoClass = Class.forName(lookupStrings[15]);
					if (listenersInfo.getClass() == listenersInfoClass) {
						PopupMenu overflowMenu = (PopupMenu) new Reflect(listenersInfo).field(lookupStrings[14]).declaredIn(listenersInfoClass).get(PopupMenu.class);
						overflowMenu.setOnMenuItemClickListener(listener);
						overflowMenuChanged = true;
					}
				}
			}
		}
		return overflowMenuChanged;
	}

	/**
	 * Reads field [51] as declared in CompoundButton directly, with no listener-info hop.
	 */
	public static CompoundButton.OnCheckedChangeListener getCheckedChangeListener(android.widget.CompoundButton checkBox) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return new Reflect(checkBox).field(lookupStrings[51]).declaredIn(android.widget.CompoundButton.class).get(CompoundButton.OnCheckedChangeListener.class);
	}

	public static View.OnClickListener getClickListener(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		Object listenerInfo = getListenerInfo(view);
		// Class.forName runs before the null check, so an unresolvable class name throws even when
		// the view has no listener info.
		Class<?> listenerInfoClass = Class.forName(lookupStrings[47]);
		if (listenerInfo != null) {
			return new Reflect(listenerInfo).field(lookupStrings[46]).declaredIn(listenerInfoClass).get(View.OnClickListener.class);
		}
		return null;
	}

	public static View.OnFocusChangeListener getFocusChangeListener(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		Object listenerInfo = getListenerInfo(view);
		Class<?> listenerInfoClass = Class.forName(lookupStrings[21]);
		if (listenerInfo != null) {
			return new Reflect(listenerInfo).field(lookupStrings[22]).declaredIn(listenerInfoClass).get(View.OnFocusChangeListener.class);
		}
		return null;
	}

	public static View.OnKeyListener getKeyListener(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		Object listenerInfo = getListenerInfo(view);
		Class<?> listenerInfoClass = Class.forName(lookupStrings[42]);
		if (listenerInfo != null) {
			return new Reflect(listenerInfo).field(lookupStrings[41]).declaredIn(listenerInfoClass).get(View.OnKeyListener.class);
		}
		return null;
	}

	/**
	 * Shared first step for the click, focus, key, long-click, context-menu and touch getters and
	 * for isListenerInfoMissing; reads field [33] as declared in View.
	 */
	public static Object getListenerInfo(View view) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return new Reflect(view).field(lookupStrings[33]).declaredIn(android.view.View.class).get(Object.class);
	}

	/**
	 * Returns field [5] of the TextView untyped, leaving the caller to cast it.
	 */
	public static Object getTextViewFieldValue(View view) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return new Reflect(view).field(lookupStrings[5]).declaredIn(TextView.class).get(Object.class);
	}

	/**
	 * Writes through index 37 while getListenerInfo reads index 33, so a read-then-write round
	 * trip touches the same field only if both entries hold the same name.
	 */
	public static void setListenerInfo(View view, Object listenerInfo2) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		new Reflect(view).field(lookupStrings[37]).declaredIn(android.view.View.class).set(listenerInfo2);
	}

	public static View.OnLongClickListener getLongClickListener(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		Object listenerInfo = getListenerInfo(view);
		Class<?> listenerInfoClass = Class.forName(lookupStrings[45]);
		if (listenerInfo != null) {
			return new Reflect(listenerInfo).field(lookupStrings[44]).declaredIn(listenerInfoClass).get(View.OnLongClickListener.class);
		}
		return null;
	}

	public static View.OnCreateContextMenuListener getCreateContextMenuListener(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		Object listenerInfo = getListenerInfo(view);
		Class<?> listenerInfoClass = Class.forName(lookupStrings[30]);
		if (listenerInfo != null) {
			return new Reflect(listenerInfo).field(lookupStrings[29]).declaredIn(listenerInfoClass).get(View.OnCreateContextMenuListener.class);
		}
		return null;
	}

	/**
	 * The listeners from here to getItemSelectedListener are read straight from a field of the
	 * named widget class, each with its own index and typed result.
	 */
	public static android.widget.AbsListView.OnScrollListener getScrollListener(android.widget.AbsListView absListView) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return new Reflect(absListView).field(lookupStrings[31]).declaredIn(android.widget.AbsListView.class).get(android.widget.AbsListView.OnScrollListener.class);
	}

	public static android.widget.ExpandableListView.OnGroupClickListener getGroupClickListener(android.widget.ExpandableListView view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return new Reflect(view).field(lookupStrings[20]).declaredIn(android.widget.ExpandableListView.class).get(android.widget.ExpandableListView.OnGroupClickListener.class);
	}

	public static android.widget.ExpandableListView.OnChildClickListener getChildClickListener(android.widget.ExpandableListView view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return new Reflect(view).field(lookupStrings[43]).declaredIn(android.widget.ExpandableListView.class).get(android.widget.ExpandableListView.OnChildClickListener.class);
	}

	public static android.widget.SeekBar.OnSeekBarChangeListener getSeekBarChangeListener(android.widget.SeekBar seekBar) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return new Reflect(seekBar).field(lookupStrings[12]).declaredIn(android.widget.SeekBar.class).get(android.widget.SeekBar.OnSeekBarChangeListener.class);
	}

	public static android.widget.RatingBar.OnRatingBarChangeListener getRatingBarChangeListener(android.widget.RatingBar ratingBar)
			throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return new Reflect(ratingBar).field(lookupStrings[32]).declaredIn(android.widget.RatingBar.class).get(android.widget.RatingBar.OnRatingBarChangeListener.class);
	}

	public static android.widget.AdapterView.OnItemSelectedListener getItemSelectedListener(android.widget.AdapterView adapterView) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return new Reflect(adapterView).field(lookupStrings[4]).declaredIn(android.widget.AdapterView.class).get(
				android.widget.AdapterView.OnItemSelectedListener.class);
	}

	public static View.OnTouchListener getTouchListener(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		Object listenerInfo = getListenerInfo(view);
		Class<?> listenerInfoClass = Class.forName(lookupStrings[7]);
		if (listenerInfo != null) {
			return new Reflect(listenerInfo).field(lookupStrings[6]).declaredIn(listenerInfoClass).get(View.OnTouchListener.class);
		}
		return null;
	}

	/**
	 * Resolves the class from [11] first, then reads field [9] of the TextView, then field [8]
	 * declared in that object's runtime class, and finally field [10] declared in the class from
	 * [11].
	 */
	public static TextView.OnEditorActionListener getEditorActionListener(TextView textView) throws NoSuchFieldException, SecurityException, IllegalAccessException, ClassNotFoundException {
		Class<?> editorClass = Class.forName(lookupStrings[11]);
		Object editor = new Reflect(textView).field(lookupStrings[9]).declaredIn(TextView.class).get(Object.class);
		Object textView2 = new Reflect(editor).field(lookupStrings[8]).declaredIn(editor.getClass()).get(Object.class);
		return new Reflect(textView2).field(lookupStrings[10]).declaredIn(editorClass).get(TextView.OnEditorActionListener.class);
	}

	/**
	 * Accepts any object and reads field [34] as declared in TextView from it.
	 */
	public static TextView.OnEditorActionListener getEditorActionListenerFrom(Object object) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return new Reflect(object).field(lookupStrings[34]).declaredIn(TextView.class).get(TextView.OnEditorActionListener.class);
	}

	/**
	 * Field [36] is read as a raw ArrayList and returned under the TextWatcher element type
	 * without checking its elements.
	 */
	public static ArrayList<TextWatcher> getTextWatchers(android.widget.TextView textView) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		return new Reflect(textView).field(lookupStrings[36]).declaredIn(android.widget.TextView.class).get(java.util.ArrayList.class);
	}

	/**
	 * Uses the plain Field API instead of Reflect; getDeclaredField searches TextView itself only,
	 * and setAccessible(true) is required before a non-public field can be written.
	 */
	public static void setTextWatchers(TextView textView, ArrayList<TextWatcher> watchers) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		Field mWatchersField = TextView.class.getDeclaredField(lookupStrings[48]);
		mWatchersField.setAccessible(true);
		mWatchersField.set(textView, watchers);
	}

	/**
	 * Matches on exact runtime class, so a subclass of siblingWatcherClass does not count; an
	 * empty list gives false. For example, a list holding watchers of classes A and B returns true
	 * on the second element when B is passed.
	 */
	public static boolean containsWatcherOfClass(ArrayList<TextWatcher> watchers, Class siblingWatcherClass) {
		for (TextWatcher watcher : watchers) {
			if (watcher.getClass() == siblingWatcherClass) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The dismiss listener is the obj of the Message kept in field [40]; no stored message means
	 * null is returned.
	 */
	public static DialogInterface.OnDismissListener getOnDismissListener(Dialog dialog) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		Message dismissMessage = new Reflect(dialog).field(lookupStrings[40]).declaredIn(Dialog.class).get(Message.class);
		if (dismissMessage != null) {
			return (DialogInterface.OnDismissListener) dismissMessage.obj;
		}
		return null;
	}

	/**
	 * Changes the obj of the existing Message in place; when no message is stored the call does
	 * nothing and the listener is not installed. It reads index 39, not the getter's 40.
	 */
	public static void setOnDismissListener(Dialog dialog, DialogInterface.OnDismissListener listener) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		Message dismissMessage = new Reflect(dialog).field(lookupStrings[39]).declaredIn(Dialog.class).get(Message.class);
		if (dismissMessage != null) {
			dismissMessage.obj = listener;
		}
	}

	/**
	 * Same in-place Message update as setOnDismissListener, through index 52 while
	 * getOnCancelListener uses 38.
	 */
	public static void setOnCancelListener(Dialog dialog, DialogInterface.OnCancelListener listener) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		Message cancelMessage = new Reflect(dialog).field(lookupStrings[52]).declaredIn(Dialog.class).get(Message.class);
		if (cancelMessage != null) {
			cancelMessage.obj = listener;
		}
	}

	/**
	 * True when field [35], read as a String, holds any non-null value.
	 */
	public static boolean hasDialogTag(Dialog dialog) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		String tag = new Reflect(dialog).field(lookupStrings[35]).declaredIn(Dialog.class).get(String.class);
		return (tag != null);
	}

	public static DialogInterface.OnCancelListener getOnCancelListener(Dialog dialog) throws NoSuchFieldException, SecurityException, IllegalAccessException {
		Message cancelMessage = new Reflect(dialog).field(lookupStrings[38]).declaredIn(Dialog.class).get(Message.class);
		if (cancelMessage != null) {
			return (DialogInterface.OnCancelListener) cancelMessage.obj;
		}
		return null;
	}

	/**
	 * Reads the Window held in field [50], declared in the class named by [49], then asks it for
	 * its current callback through the public API.
	 */
	public static android.view.Window.Callback getWindowCallback(View view) throws NoSuchFieldException, SecurityException, IllegalAccessException, ClassNotFoundException {
		Window window = new Reflect(view).field(lookupStrings[50]).declaredIn(Class.forName(lookupStrings[49])).get(Window.class);
		return window.getCallback();
	}

	/**
	 * Locates the Window through [18] and [19] rather than the getter's [50] and [49], then
	 * replaces its callback.
	 */
	public static void setWindowCallback(View view, Window.Callback callback) throws NoSuchFieldException, SecurityException, IllegalAccessException, ClassNotFoundException {
		Window window = new Reflect(view).field(lookupStrings[18]).declaredIn(Class.forName(lookupStrings[19])).get(Window.class);
		window.setCallback(callback);
	}

	/**
	 * True when field [33] of the view, read through getListenerInfo, is null.
	 */
	public static boolean isListenerInfoMissing(View view) throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
		return (getListenerInfo(view) == null);
	}

	public final static byte[] emptyBytes = {};

	/**
	 * Eight entries; final fixes only the reference, so callers can still overwrite the elements.
	 */
	public final static byte[] slotOrder = { 0, 7, 1, 3, 4, 5, 2, 9 };

	/**
	 * Fifty-three slots, indices 0 to 52, each filled by the static block below; static
	 * initializers run in textual order, so the array exists before the block writes to it.
	 */
	private final static String[] lookupStrings = new String[53];

	static {
		// Runs once during class initialization; an exception here fails initialization, and every
		// reflective method then becomes unusable.
		lookupStrings[0] = deobfuscate("");
		lookupStrings[1] = deobfuscate("");
		lookupStrings[2] = deobfuscate("");
		lookupStrings[3] = deobfuscate("");
		lookupStrings[4] = deobfuscate("");
		lookupStrings[5] = deobfuscate("");
		lookupStrings[6] = deobfuscate("");
		lookupStrings[7] = deobfuscate("");
		lookupStrings[8] = deobfuscate("");
		lookupStrings[9] = deobfuscate("");
		lookupStrings[10] = deobfuscate("");
		lookupStrings[11] = deobfuscate("");
		lookupStrings[12] = deobfuscate("");
		lookupStrings[13] = deobfuscate("");
		lookupStrings[14] = deobfuscate("");
		lookupStrings[15] = deobfuscate("");
		lookupStrings[16] = deobfuscate("");
		lookupStrings[17] = deobfuscate("");
		lookupStrings[18] = deobfuscate("");
		lookupStrings[19] = deobfuscate("");
		lookupStrings[20] = deobfuscate("");
		lookupStrings[21] = deobfuscate("");
		lookupStrings[22] = deobfuscate("");
		lookupStrings[23] = deobfuscate("");
		lookupStrings[24] = deobfuscate("");
		lookupStrings[25] = deobfuscate("");
		lookupStrings[26] = deobfuscate("");
		lookupStrings[27] = deobfuscate("");
		lookupStrings[28] = deobfuscate("");
		lookupStrings[29] = deobfuscate("");
		lookupStrings[30] = deobfuscate("");
		lookupStrings[31] = deobfuscate("");
		lookupStrings[32] = deobfuscate("");
		lookupStrings[33] = deobfuscate("");
		lookupStrings[34] = deobfuscate("");
		lookupStrings[35] = deobfuscate("");
		lookupStrings[36] = deobfuscate("");
		lookupStrings[37] = deobfuscate("");
		lookupStrings[38] = deobfuscate("");
		lookupStrings[39] = deobfuscate("");
		lookupStrings[40] = deobfuscate("");
		lookupStrings[41] = deobfuscate("");
		lookupStrings[42] = deobfuscate("");
		lookupStrings[43] = deobfuscate("");
		lookupStrings[44] = deobfuscate("");
		lookupStrings[45] = deobfuscate("");
		lookupStrings[46] = deobfuscate("");
		lookupStrings[47] = deobfuscate("");
		lookupStrings[48] = deobfuscate("");
		lookupStrings[49] = deobfuscate("");
		lookupStrings[50] = deobfuscate("");
		lookupStrings[51] = deobfuscate("");
		lookupStrings[52] = deobfuscate("");
	}

	// XORs each char with a five-step repeating key and interns the result
	private static String deobfuscate(String s) {
		// toCharArray gives a fresh array, so the XOR below never alters the caller's string.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on i % 5; for example i = 7 gives 7 % 5 = 2 and key 56, and i =
			// 5 wraps back to case 0 with key 47.
			switch (i % 5) {
			case 0:
				key = 47;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 95;
				break;
			default:
				key = 66;
				break;
			}
			// For example, 'A' (65) XOR 56 gives 121 ('y'); applying the same key at the same
			// position again restores 65, and the result always fits in a char.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}
}
