/*
 * Shows the activity_my_comment layout and nothing more; it loads no data and handles no input.
 */
package com.cyrofen.cams.main.my.comment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyrofen.cams.R;

public class CommentListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_comment);
    }
}
