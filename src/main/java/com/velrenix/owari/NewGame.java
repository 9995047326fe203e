/*
 * Offers a choice of level and hands back an eight-entry lookahead list when the go button is
 * tapped. getLookahead parses the space-separated numbers of the chosen lookAhead array item.
 * onClick maps the checked radio button to that item's index. The list travels back in the result
 * Intent under the LOOKAHEAD extra before the screen closes.
 */
package com.velrenix.owari;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class NewGame extends AppCompatActivity implements View.OnClickListener {
    private RadioGroup levelGroup;

    // Read the lookahead list of a level
    public int[] getLookahead(int level) {
        String[] array_values = getResources().getStringArray(R.array.lookAhead);
        // Slots left unfilled stay 0, so an item "2 3" yields {2,3,0,0,0,0,0,0}; an item must hold
        // at most eight numbers separated by single spaces.
        int[] lookAhead = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        int p = 0;
        for (String values : array_values[level].split(" ")) {
            lookAhead[p] = Integer.parseInt(values);
            p++;
        }
        return lookAhead;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_game);
        // Setup level choice and go button
        levelGroup = findViewById(R.id.level);
        Button goButton = findViewById(R.id.action_go);
        goButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int[] lookAhead = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        switch (v.getId()) {
            case R.id.action_go:
                int level = levelGroup.getCheckedRadioButtonId();
                switch (level) {
                    case R.id.level0:
                        lookAhead = getLookahead(0);
                        break;
                    case R.id.level1:
                        lookAhead = getLookahead(1);
                        break;
                    case R.id.level2:
                        lookAhead = getLookahead(2);
                        break;
                    case R.id.level3:
                        lookAhead = getLookahead(3);
                        break;
                    case R.id.level4:
                        lookAhead = getLookahead(4);
                        break;
                    // If no button is checked (id -1) or the id is not one of the five listed, the
                    // all-zero list is sent.
                    default:
                }
                Intent intent = new Intent();
                intent.putExtra("LOOKAHEAD", lookAhead);
                setResult(RESULT_FIRST_USER, intent);
                break;
            default:
        }
        // Finishes on every click, whether or not a result was set.
        finish();
    }
}
