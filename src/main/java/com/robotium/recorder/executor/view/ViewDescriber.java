/*
 * Builds a string description of an Android View that a recorder can use to find the view again,
 * choosing between visible text, a resource ID name or a class name, each followed by an index.
 * Prefixes and separators all come from the static stringTable, which is filled once when the
 * class loads. The resource classes registered through addResourceClass and the instrumentation's
 * target context feed the resource lookups. describeView tries its cases in a fixed order and
 * falls back to describeByClassName when none of them returns.
 */
package com.robotium.recorder.executor.view;

import android.app.Instrumentation;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.robotium.recorder.executor.webchrome.ViewFilter;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ViewDescriber {

    /**
     * Supplies the target context for package lookups in describeView and is passed to ViewUtils
     * for resource name lookups.
     */
    private Instrumentation instrumentation;
    ViewUtils viewUtils;
    /**
     * Passed to ViewUtils.getResourceName and getResourceIdName, so it must be filled through
     * addResourceClass before views are described by ID.
     */
    private List<Object> resourceClasses;
    private List<Object> trackedViews;

    public ViewDescriber(Instrumentation instrumentation, ViewFilter viewFilter) {
        this.instrumentation = instrumentation;
        this.viewUtils = new ViewUtils(viewFilter);
        this.resourceClasses = new ArrayList<Object>();
        this.trackedViews = new ArrayList<Object>();
    }

    public void addResourceClass(Object resourceClass) {
        resourceClasses.add(resourceClass);
    }

    public void addTrackedView(Object view) {
        trackedViews.add(view);
    }

    /**
     * Static variant that takes the ViewUtils explicitly: a table prefix, the runtime class name,
     * a separator, then the index ViewUtils gives for that exact class.
     */
    public static String describeWithIndex(View view, ViewUtils utils) {
        int index = utils.getClassIndex(view, view.getClass());
        StringBuilder sb = new StringBuilder();
        sb.append(stringTable[4]).append(view.getClass().getName()).append(stringTable[5]).append(index);
        return sb.toString();
    }

    // Walks up the class hierarchy to the first public class, stopping at View.
    public static Class findPublicViewClass(View view) {
        // A package-private class extending LinearLayout returns LinearLayout; if nothing above it
        // is public, the loop ends at View.class itself.
        Class viewClass = view.getClass();
        while (!viewClass.equals(View.class)) {
            if ((viewClass.getModifiers() & Modifier.PUBLIC) != 0) {
                return viewClass;
            }
            viewClass = viewClass.getSuperclass();
        }
        return viewClass;
    }

    public int getViewIndex(View view) {
        return viewUtils.getViewIndex(view);
    }

    /**
     * Filled only by the static initializer at the bottom; every prefix and separator used below
     * is looked up here by index.
     */
    private static final String[] stringTable;
    /**
     * Passes text=true and no filter, so the two fallback text branches are skipped and any text
     * index is 0.
     */
    public String describeView(View view) throws IllegalAccessException {
        return describeView(view, null, true);
    }

    /**
     * Passes text=false, enabling the fallback text branches; the filter supplies text-view
     * indices.
     */
    public String describeView(View view, ViewFilter viewFilter) throws IllegalAccessException {
        return describeView(view, viewFilter, false);
    }

    public String resolveResourceName(int resource) throws IllegalAccessException {

        // Zero and negative IDs skip the lookup; for example -1 (View.NO_ID) gives the table
        // prefix followed by "ffffffff".
        if ((0 == resource) || resource <= -1) {
            return String.valueOf(stringTable[2] + Integer.toHexString(resource));
        }
        String val = ViewUtils.getResourceName(resourceClasses, resource, instrumentation);

        if ((val != null) && (val.contains(""))) {
            return val;

        }
        if (val.contains(stringTable[3])) {
            return val;
        } else {
            // Hex fallback, so an ID such as 0x7f0a0012 becomes the prefix followed by "7f0a0012".
            return String.valueOf(stringTable[2] + Integer.toHexString(resource));
        }
    }

    /**
     * Cases are tried in order: package check with a TextView, package check with a ViewGroup,
     * positive resource ID, then TextView or ViewGroup text when text is false, and finally the
     * class name.
     */
    public String describeView(View targetView, ViewFilter viewFilter, boolean text) throws IllegalAccessException {
        int resourceId = targetView.getId();
        View rootView = targetView.getRootView();
        Context con = instrumentation.getTargetContext();
        String id = null;
        // getResourcePackageName throws for IDs that are not resources, such as NO_ID; the class
        // name is used instead, so id is never null below.
        try {
            id = con.getResources().getResourcePackageName(resourceId);
        } catch (Exception e) {
            id = targetView.getClass().getName();
        }

        // These first two branches ignore the text flag and return before the resource ID is
        // considered.
        if (id.contains(stringTable[15]) && targetView instanceof TextView) {
            String contentOfTextView = getTextContent((TextView) targetView);
            if (contentOfTextView.length() > 0) {
                // Without a filter the index is always 0.
                int indexOfTextView = viewFilter == null ? 0 : ViewUtils.getTextViewIndex(viewFilter, (TextView) targetView);
                return new StringBuilder().append(stringTable[16]).append(ViewUtils.escape(contentOfTextView, "", '\\'))
                        .append(stringTable[12]).append(indexOfTextView).toString();
            }
            return describeByClassName(targetView);
        } else if (id.contains(stringTable[15]) && targetView instanceof ViewGroup) {
            TextView textView = findFirstTextView((ViewGroup) targetView);
            String contentOfFirstTextView = "";
            if (textView != null) {
                contentOfFirstTextView = getTextContent(textView);
            }
            if (contentOfFirstTextView.length() > 0) {
                int indexOfFirstViewText = viewFilter == null ? 0 : ViewUtils.getTextViewIndex(viewFilter, textView);
                return new StringBuilder().append(stringTable[23]).append(ViewUtils.escape(contentOfFirstTextView, "", '\\'))
                        .append(stringTable[18]).append(indexOfFirstViewText).toString();
            }
            return describeByClassName(targetView);
        } else if (resourceId != 0 && resourceId > -1) {
            String val = ViewUtils.getResourceName(resourceClasses, resourceId, instrumentation);
            // A positive viewIndex selects the formats that carry the index; every format ends
            // with the name of the runtime class's direct superclass.
            int viewIndex = viewUtils.getIdIndex(targetView);

            if ((val == null || !val.contains("")) && !val.contains(stringTable[26])) {
                return viewIndex > 0 ? new StringBuilder().append(stringTable[9])
                        .append(val).append(stringTable[13]).append(viewIndex).append(stringTable[17])
                        .append(targetView.getClass().getSuperclass().getName()).toString() : stringTable[19] +
                        val + stringTable[8] + targetView.getClass().getSuperclass().getName();
            } else if (viewIndex > 0) {
                return new StringBuilder().append(stringTable[20]).append(val).append(stringTable[27])
                        .append(viewIndex).append(stringTable[10]).append(targetView.getClass().getSuperclass().getName()).toString();
            } else {
                return new StringBuilder().append(stringTable[28]).append(val).append(stringTable[14])
                        .append(targetView.getClass().getSuperclass().getName()).toString();
            }

        } else if (!text && targetView instanceof TextView) {
            final String textContent = ((TextView) targetView).getText().toString();
            View textView = ViewUtils.getViewWithTextContent(targetView);

            if (textView != null) {

                // The ID plus text form is used only when that text view's ID occurs once in the
                // root's tree and its text index is 1.
                int matchedViewCountByTextContent = ViewUtils.countViewsWithId(rootView, textView.getId());

                if (matchedViewCountByTextContent == 1) {
                    int indexOfViewByTextContent = 0;
                    indexOfViewByTextContent = ViewUtils.getIndexByText(textView, textContent);
                    if (indexOfViewByTextContent == 1) {
                        return new StringBuilder().append(stringTable[11]).append(ViewUtils.getResourceIdName(resourceClasses, textView.getId()))
                                .append(stringTable[29]).append("").append(ViewUtils.escape(textContent, "", '\\')).append("").toString();
                    }
                }
            }
            // Otherwise the view's own text is used; blank text drops through to the class-name
            // fallback.
            String contentOfTextView = getTextContent((TextView) targetView);
            if (contentOfTextView.length() > 0) {
                int indexOfTextView = viewFilter == null ? 0 : ViewUtils.getTextViewIndex(viewFilter, (TextView) targetView);
                return new StringBuilder().append(stringTable[22]).append(ViewUtils.escape(contentOfTextView, "", '\\'))
                        .append(stringTable[25]).append(indexOfTextView).toString();
            }
        } else if (!text && targetView instanceof ViewGroup) {

            TextView textView = null;
            if (targetView instanceof ViewGroup) {
                textView = findFirstTextView((ViewGroup) targetView);
            }

            String firstViewText = "";
            if (textView != null) {
                firstViewText = getTextContent(textView);
            }

            if (firstViewText.length() > 0) {
                int indexOfFirstViewText = viewFilter == null ? 0 : ViewUtils.getTextViewIndex(viewFilter, textView);
                return new StringBuilder().append(stringTable[24]).append(ViewUtils.escape(firstViewText, "", '\\'))
                        .append(stringTable[21]).append(indexOfFirstViewText).toString();
            }
        }

        // Can return null when no class in the hierarchy passes isFrameworkClass.
        return describeByClassName(targetView);
    }


    /**
     * True only when the name starts with stringTable[31] and does not also start with
     * stringTable[30]; the inner if/else inverts the second test.
     */
    private boolean isFrameworkClass(Class targetViewClass) {

        String value = ((Class) targetViewClass).getName();

        boolean found = value.startsWith(stringTable[31]);
        if (found) {
            found = value.startsWith(stringTable[30]);
            if (!found)
                found = true;
            else
                found = false;
        }
        return found;
    }



    /**
     * Checks the runtime class first, then each superclass, and indexes the view against the first
     * class that passes; getSuperclass of Object is null, which ends the loop.
     */
    private String describeByClassName(View view) {

        Class viewClass = view.getClass();
        while (viewClass != null) {
            if (isFrameworkClass(viewClass)) {
                int index = viewUtils.getClassIndex(view, viewClass);
                return new StringBuilder(stringTable[0]).append(viewClass.getName()).append(stringTable[1])
                        .append(index).toString();
            }
            viewClass = viewClass.getSuperclass();
        }

        return null;
    }

    /**
     * Needs an accessible no-argument constructor; the two caught exceptions print a stack trace
     * and give null, while anything else thrown by the constructor is not caught here.
     */
    public static Object instantiate(Class<?> viewClass) {
        Object newInstance = null;
        try {
            newInstance = viewClass.newInstance();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return newInstance;
    }

    /**
     * The trimmed copy only tests for blankness; the returned text is untrimmed, with every match
     * of stringTable[6] replaced by stringTable[7] as a regex. Text made only of whitespace
     * returns "".
     */
    public String getTextContent(TextView textView) {

        final String textContent = textView.getText().toString().trim();
        if (textContent.length() != 0) {
            return textView.getText().toString().replaceAll( stringTable[6],  stringTable[7]);
        }else
            return "";
    }

    /**
     * Depth-first and in child order, so text nested in an earlier child wins over a later
     * sibling; TextViews with blank text are skipped, and null means no match anywhere below.
     */
    public TextView findFirstTextView(ViewGroup group) {

        int childCount = 0;
        for (childCount = 0; childCount < (group).getChildCount(); childCount++) {
            View aChildInGroup = (group).getChildAt(childCount);

            if (aChildInGroup instanceof TextView) {
                TextView text = (TextView) aChildInGroup;
                if (text.getText().toString().trim().length() != 0) {
                    return text;
                }
            } else if (aChildInGroup instanceof ViewGroup) {
                TextView nested = findFirstTextView((ViewGroup) aChildInGroup);
                if (nested != null)
                    return nested;
            }
        }

        return null;
    }

    // Decodes the string table: every character is XORed with a repeating five-value key.
    static {
        // Holds 32 entries, matching the length of strings so that every index used above is
        // filled.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        String[] strings = new String[32];
        for (int next = 0; next < strings.length; next++) {
            char[] refarray = encoded[next].toCharArray();
            int i = 0;
            while (i < refarray.length) {
                int insert;
                // The key position restarts at 0 for each string because i is reset per entry.
                switch (i % 5) {
                    case 0:
                        insert = 118;
                        break;
                    case 1:
                        insert = 37;
                        break;
                    case 2:
                        insert = 79;
                        break;
                    case 3:
                        insert = 64;
                        break;
                    default:
                        insert = 6;
                }
                refarray[i] = (char) (refarray[i] ^ insert);
                i++;
            }
            // Interned, so equal entries share one String instance.
            strings[next] = new String(refarray).intern();
        }
        // Set once during class initialization, before any static or instance method can read it.
        stringTable = strings;
    }

}
