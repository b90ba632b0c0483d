/*
 * Builds a vertical layout in code with a button, a check box, a text field and a three-item list,
 * each given a framework id so tests can find it with findViewById. A click on the button and a
 * click on a list item each set the activity title.
 */
package com.robotium.recorder.executor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The sample app under test: a button, a check box, a text field and a list, built in code.
 */
public class SampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Send");
        button.setOnClickListener(view -> setTitle("sent"));
        layout.addView(button);

        CheckBox checkBox = new CheckBox(this);
        checkBox.setId(android.R.id.checkbox);
        checkBox.setText("Remember me");
        layout.addView(checkBox);

        EditText editText = new EditText(this);
        editText.setId(android.R.id.edit);
        layout.addView(editText);

        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[] { "Apple", "Banana", "Cherry" }));
        // The position is zero-based, so tapping Banana sets the title to picked 1.
        listView.setOnItemClickListener((parent, view, position, id) -> setTitle("picked " + position));
        layout.addView(listView);

        setContentView(layout);
    }
}
