package com.velrenix.owari;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Random;

/**
 * Main game screen. Side 0 is searched by the computer and side 1 is played by touch. The pits and
 * scores are shown in a 2x6 grid of buttons.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener{
    // Define game states
    private class Position implements Serializable {
        /**
         * Row index is the side and column index is the pit. Sowing runs 0..5 on one side, then
         * continues on the other side.
         */
        int[][] pits = {{4,4,4,4,4,4}, {4,4,4,4,4,4}};
        int [] score = {0,0};
        /**
         * -1 means nobody has moved yet. The first tap on a pit, or on the play button, decides
         * who starts.
         */
        int player = -1;            // who's in turn

        Position(int[][] p, int[] s, int t) {
            pits = p;
            score = s;
            player = t;
        }

        // Make a copy so can undo
        @Override
        public Position clone() {
            // Each row is copied so that moves on the clone never touch this position. The sowing
            // cursor fields are not copied.
            int[][] p = new int[2][6];
            p[0] = pits[0].clone();
            p[1] = pits[1].clone();
            return new Position(p, score.clone(), player);
        }

        // Detect if no more moves on side 'player'
        boolean empty(int player) {
            boolean empty = true;
            for (int pit = 0; empty && pit < 6; pit++)
                empty = (pits[player][pit] == 0);
            return empty;
        }

        // Play pit on side 'player', assume always valid
        private int inHand;
        private int sideHand;
        private int pitHand;
        /**
         * Requires player to be 0 or 1. Returns {side, pit} of the last seed sown, or the start
         * pit itself if that pit was empty.
         */
        int[] play(int pit) {
            // Pick seeds
            sideHand = player;
            pitHand = pit;
            inHand = pits[sideHand][pitHand];
            pits[sideHand][pitHand] = 0;

            // Sow: Distribute seeds in other pits
            while (inHand > 0) {
                // Next pit
                pitHand = (pitHand + 1) % 6;
                // Wrapping past pit 5 moves onto the other side's pit 0.
                if (pitHand == 0) {
                    sideHand = 1 - sideHand;
                }
                // Skip player's start pit
                if (sideHand == player && pitHand == pit) {
                    pitHand = (pitHand + 1) % 6;
                    if (pitHand == 0) {
                        sideHand = 1 - sideHand;
                    }
                }
                // Place one seed
                pits[sideHand][pitHand]++;
                inHand--;
            }
            return new int[] {sideHand, pitHand};
        }

        // Maybe no play (cannot slam the other player)
        boolean noValidPlay() {
            boolean cannotPlay = true;
            for (int pit = 0; pit < 6 && cannotPlay; pit++) {
                if (pits[player][pit] > 0) {
                    Position pp = clone();
                    pp.play(pit);
                    cannotPlay = pp.empty(1 - pp.player);
                }
            }
            return cannotPlay;
        }

        // Maybe capture in complete sowing
        void capture(boolean eat) {
            // Preserve current state
            Position save = null;
            // Snapshot taken only when a full-side capture may have to be reverted.
            if (!eat) {
                save = clone();
            }
            // Count multiple owari
            while (sideHand != player && (pits[sideHand][pitHand] == 2 ||
                    pits[sideHand][pitHand] == 3)) {
                score[player] += pits[sideHand][pitHand];
                pits[sideHand][pitHand] = 0;
                // Move back to the previous pit
                pitHand = (pitHand + 5) % 6;
                if (pitHand == 5)
                    sideHand = 1 - sideHand;
            }
            // Turn passes here, so "player" below is the side that was just captured from.
            player = 1 - player;
            if (empty(player)) {
                // Capture not allowed
                if (!eat) {
                    // Restore state
                    pits[0] = save.pits[0];
                    pits[1] = save.pits[1];
                    score[0] = save.score[0];
                    score[1] = save.score[1];
                } else
                    // Action for slam
                    if (slam_take != 0) {
                        // Player or opponent takes seeds
                        int taker;
                        if (slam_take == -1) {
                            // -1 gives the remaining seeds to the emptied side, now to move. Any
                            // other non-zero value gives them to the capturer.
                            taker = player;
                        } else {
                            taker = 1 - player;
                        }
                        // Take seeds
                        for (int pit = 0; pit < 6; pit++) {
                            score[taker] += pits[1 - player][pit];
                            pits[1 - player][pit] = 0;
                        }
                    }
            }
        }

        // Count unbalance (check seeds to close opening)
        int margin() {
            int margin = 0;
            for (int p = 0; p < 2; p++) {
                int[] pp = pits[p].clone();
                // Pit 5 is skipped because any seed in it leaves the side.
                int pit = 4;
                while (pit >= 0) {
                    if (pp[pit] == 0 || pp[pit] >= 6 - pit) {
                        pit--;
                        continue;
                    }
                    int seeds = pp[pit];
                    pp[pit] = 0;
                    if (seeds > 0)
                        margin++;
                    while (seeds > 0) {
                        seeds--;
                        pit++;
                        pp[pit]++;
                    }
                }
                // Negating after each side leaves side 0's count minus side 1's count. For
                // example, 2 and 1 give 1.
                margin = -margin;
            }
            // Final classification
            if (margin > 0) {
                margin = 1;
            } else if (margin < 0) {
                margin = -1;
            } else {
                margin = 0;
            }
            return  margin;
        }

        // Final evaluation (actually used only on terminal nodes)
        // Strong preference for one point over the whole opening
        int rate() {
            // One seed of score difference is worth 2, and the margin term is at most 1. For
            // example, scores 10-9 with margin 1 rate 2*1 - 1 = 1.
            final int MARGIN = 2;
            return MARGIN*(score[0] - score[1]) - margin();
        }

        // Manage serializable marshalling of member variables
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.writeObject(pits);
            oos.writeObject(score);
            oos.writeInt(player);
        }

        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            pits = (int[][]) ois.readObject();
            score = (int[]) ois.readObject();
            player = ois.readInt();
        }
    }

    // Utility: History as stack of Position objects
    private static class History extends ArrayDeque implements Serializable {
        @Override
        public Position pop() {
            return (Position) super.pop();
        }

        void push(Position p) {
            super.push(p.clone());
        }
    }

    // Bundle keys for saved state
    private static final String OWARI_LEVEL =
            "com.velrenix.owari.LEVEL";
    private static final String OWARI_HISTORY =
            "com.velrenix.owari.HISTORY";

    // Receive the lookahead chosen in the new game screen
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-null result is used. Backing out of the level screen keeps the current
        // lookahead.
        if (requestCode == 1 && data != null) {
            lookAhead = data.getIntArrayExtra("LOOKAHEAD");
        }
    }

    // Game logic
    private History history;
    private Position pos;

    // Minimax - Alpha - Beta
    private final int MIN[] = {-1000, 1000};
    /**
     * Side 0 raises alpha and side 1 lowers beta. The bound of the side to move is returned, or
     * the starting bound if nothing beat it.
     */
    private int minimax(Position p, int level, int player, int alpha, int beta) {
        // A side with no seeds is treated as terminal and rated as it stands.
        if (level == 0 || p.empty(player))
            return p.rate();
        for (int pit = 0; pit < 6; pit++) {
           if (p.pits[player][pit] != 0) {
                Position pp = p.clone();
                pp.play(pit);
                pp.capture(slam_eat);
                int score = minimax(pp, level-1, 1-player, alpha, beta);
                if (player == 0 && score > alpha)
                    alpha = score;
                if (player == 1 && score < beta)
                    beta = score;
                if (alpha >= beta)
                    break;
            }
        }
        return player == 0 ? alpha : beta;
    }

    // User experience
    private int[] lookAhead = {0, 0, 0, 0, 0, 0, 0, 0};
    private boolean slam_eat = true;
    private static int slam_take = 0;

    // AsyncTask: Search
    private class Search extends AsyncTask<Boolean, Void, Integer[]> {
        // Searched on a copy, as taps change the position on the UI thread meanwhile
        final Position pos = MainActivity.this.pos.clone();

        // Take the lookahead at the given index from the fourth level's list
        public int hintLookahead(int level) {
            String[] array_values = getResources().getStringArray(R.array.lookAhead);
            int count = 0;
            for (String values : array_values[3].split(" ")) {
                if (count == level) {
                    level = Integer.parseInt(values);
                    break;
                }
                count++;
            }
            return level;
        }

        // Evaluate all playable pits
        @Override
        protected Integer[] doInBackground(Boolean... hinting) {
            // Pits that are not searched keep the worst score for the side to move, so they never
            // get chosen.
            Integer[] score = new Integer[6];
            int count = 0;
            int pit = -1;
            int alpha = MIN[0];
            int beta = MIN[1];
            // Set default values, count playable pits
            for (int i = 0; i < 6; i++) {
                score[i] = MIN[pos.player];
                if (pos.pits[pos.player][i] > 0) {
                    count++;
                    pit = i;
                }
            }
            // With one playable pit no search is needed. A score of 0 is enough to beat the
            // default.
            if (count == 1) {
                score[pit] = 0;
            } else {
                // Choose pit, random scan
                int start = rand.nextInt(6);
                // Level according to the seeds captured so far
                int level = (pos.score[0] + pos.score[1])/6;
                if (level == 8) {
                    level = 0;
                } else if (hinting[0]) {
                    // Hints use the lookahead list of the fourth level
                    level = hintLookahead(level);
                } else {
                    level = lookAhead[level];
                }
                // Try each pit
                for (pit = start; pit < start + 6; pit++) {
                    int p = pit%6;
                    if (pos.pits[pos.player][p] != 0) {
                        // Play and count (alpha - beta)
                        Position pp = pos.clone();
                        pp.play(p);
                        // Moves that would leave the opponent with no seeds are never scored.
                        if (!pp.empty(1 - pp.player)) {
                            pp.capture(slam_eat);
                            // Depth 0 plays the first legal pit met in the random scan.
                            if (level == 0) {
                                score[p] = 0;
                                return score;
                            } else {
                                score[p] = minimax(pp, level - 1, pp.player, alpha, beta);
                                // Dynamic range
                                final int MARGIN = 5;
                                if (pp.player == 1) {
                                    if (score[p] > alpha + MARGIN) {
                                        alpha = score[p] - MARGIN;
                                    }
                                } else if (score[p] < beta - MARGIN) {
                                    beta = score[p] + MARGIN;
                                }
                            }
                        }
                    }
                }
            }
            return score;
        }
    }

    // Random start for the pit scan
    private final Random rand = new Random();

    // Play for 'We'
    private class Play extends Search {
        @Override
        protected void onPostExecute(final Integer[] score) {
            // Only a score above the default counts. If none qualifies, bestPit stays -1 and
            // uiUpdate sows nothing. Ties keep the lowest pit.
            int bestScore = MIN[pos.player];
            int bestPit = -1;
            for (int pit = 0; pit < 6; pit++)
                if (score[pit] > bestScore) {
                    bestPit = pit;
                    bestScore = score[pit];
                }
            playButton.setEnabled(true);
            // Play only if the side searched is still to move (no new game or undo meanwhile)
            if (MainActivity.this.pos.player == pos.player)
                uiUpdate(bestPit);
        }
    }

    // Play hint to human
    private class Hint extends Search {
        private Context mContext;

        private Hint(Context context) {
            mContext = context;
        }

        @Override
        protected void onPostExecute(final Integer[] score) {
            final int color = ContextCompat.getColor(mContext, R.color.colorAccent400);
            // Search best first
            int bestScore = MIN[pos.player];
            for (int pit = 0; pit < 6; pit++) {
                if (pos.player == 0 && score[pit] > bestScore)
                    bestScore = score[pit];
                if (pos.player == 1 && score[pit] < bestScore)
                    bestScore = score[pit];
            }
            // Signal evaluation
            for (int pit = 0; pit < 6; pit++) {
                if (score[pit] == bestScore) {
                    // Update
                    uiButtons[pos.player][pit].setBackgroundColor(color);
                }
            }
        }
    }

    // Attach buttons to their properties
    private final TextView[] uiScores = new TextView[2];
    private final Button[][] uiButtons = new Button[2][6];
    private final SparseIntArray lookupSide = new SparseIntArray();
    private final SparseIntArray lookupPit = new SparseIntArray();
    private Button playButton;

    private void uiRefresh() {
        final int color = ContextCompat.getColor(this, R.color.colorAccent200);
        final int winner = ContextCompat.getColor(this, R.color.colorPrimary900);
        final int regular = ContextCompat.getColor(this, R.color.colorPrimaryDark);
        // All buttons
        for (int p = 0; p < 2; p++) {
            for (int pit = 0; pit < 6; pit++) {
                // Update
                uiButtons[p][pit].setText(Integer.toString(pos.pits[p][pit]));
                uiButtons[p][pit].setBackgroundColor(color);
            }
            uiScores[p].setText(Integer.toString(pos.score[p]));
            // Mark a winner
            int[] win_layout = {R.id.they_layout, R.id.we_layout};
            View layout = findViewById(win_layout[p]);
            // 24 is half of the 48 seeds, which is enough to mark that side as winner.
            if (pos.score[p] >= 24)
                layout.setBackgroundColor(winner);
            else
                layout.setBackgroundColor(regular);
        }
        if (pos.player == 1) {
            playButton.setText(getResources().getString(R.string.you));
        } else {
            playButton.setText(getResources().getString(R.string.play));
        }
        playButton.setBackgroundColor(color);
    }

    private void uiUpdate(int pit) {
        final int played = ContextCompat.getColor(this, R.color.colorAccent400);
        final int starting = ContextCompat.getColor(this, R.color.colorAccent700);
        // The {0,0} default applies when no pit was played.
        int[] last = {0,0};
        // Save prev state
        Position prev = pos.clone();
        // Play the move
        if (pit >= 0) {
            last = pos.play(pit);
        }
        // Show sowing
        for (int p = 0; p < 2; p++) {
            for (int s = 0; s < 6; s++) {
                // Update
                if (prev.pits[p][s] != pos.pits[p][s]) {
                    uiButtons[p][s].setText(Integer.toString(pos.pits[p][s]));
                    if (p == last[0] && s == last[1])
                        uiButtons[p][s].setBackgroundColor(starting);
                    else
                        uiButtons[p][s].setBackgroundColor(played);
                }
            }
        }
        // Manage capture and possible endgame
        prev = pos.clone();
        pos.capture(slam_eat);
        // Show scores
        for (int p = 0; p < 2; p++) {
            uiScores[p].setText(Integer.toString(pos.score[p]));
        }
        // The side now to move has nothing left, so the game is over.
        if (pos.empty(pos.player)) {
            // Show seeds that a grand slam took, and mark a winner
            uiRefresh();
            for (int s = 0; s < 6; s++) {
                // Update to empty status
                uiButtons[pos.player][s].setText("-");
                uiButtons[pos.player][s].setBackgroundColor(starting);
            }
            // Additional feedback: Quit button
            playButton.setText(R.string.finish);
        } else {
            for (int s = 0; s < 6; s++) {
                // Pits changed by the capture on the side to play
                if (pos.pits[pos.player][s] !=
                        prev.pits[pos.player][s])
                // Update play
                    uiButtons[pos.player][s].setBackgroundColor(starting);
            }
            // Restore regular colours after a delay
            Handler handler = new Handler();
            // Highlights stay on for one second before uiRefresh repaints plain colours.
            handler.postDelayed(new Runnable() {
                public void run() {
                    uiRefresh();
                }
            }, 1000 /*millis*/);
        }
    }

    // Handle Preferences
    SharedPreferences sharedPref = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Unless restoring instance
        if (savedInstanceState != null) {
            // Recover serializable history and lookAhead
            history = (History) savedInstanceState.getSerializable(OWARI_HISTORY);
            lookAhead = (int[]) savedInstanceState.getSerializable(OWARI_LEVEL);
            pos = history.pop();
        } else {
            // Setup variables
            int[][] p = new int[][]{{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}};
            int[] s = new int[]{0, 0};
            pos = new Position(p, s, -1);
            history = new History();
            history.push(pos);
            // Start activity to set level, getting lookahead
            Intent intent = new Intent(getBaseContext(), NewGame.class);
            startActivityForResult(intent, 1);
        }

        // Setup pit buttons and score views
        int[] ids = {R.id.result0, R.id.result1};
        for (int p = 0; p < 2; p++){
            for (int pit = 0; pit < 6; pit++) {
                // Attach pit name to button
                String buttonID = "button_" + p + "_" + pit;
                int id = getResources().getIdentifier(buttonID, "id", getPackageName());
                // Store button in the matrix
                uiButtons[p][pit] = findViewById(id);
                uiButtons[p][pit].setOnClickListener(this);
                // Lookup by resource id a pair of coordinates
                lookupSide.put(id, p);
                lookupPit.put(id, pit);
            }
            uiScores[p] = findViewById(ids[p]);
        }

        // Setup preferences
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // prefSlam holds "<eat> <take>". A first token of "1" keeps full-side captures, and the
        // second token becomes slam_take.
        slam_eat = sharedPref.getString("prefSlam", "1 0").split(" ")[0].equals("1");
        slam_take = Integer.parseInt(sharedPref.getString("prefSlam", "1 0").split(" ")[1]);
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // Setup common play button and refresh UI
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(this);
        uiRefresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save a copy of the history with pos on top, and lookAhead
        History saved = (History) history.clone();
        saved.push(pos);
        savedInstanceState.putSerializable(OWARI_HISTORY, saved);
        savedInstanceState.putSerializable(OWARI_LEVEL, lookAhead);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sharedPref.getBoolean("prefUndo", true))
            menu.removeItem(R.id.action_undo);
        if (!sharedPref.getBoolean("prefHint", true))
            menu.removeItem(R.id.action_hint);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intentPref = new Intent(getBaseContext(), OwariSettings.class);
                startActivity(intentPref);
                break;
            case R.id.action_new:
                {
                    // Setup variables
                    int[][] p = new int[][]{{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}};
                    int[] s = new int[]{0, 0};
                    pos = new Position(p, s, -1);
                    history = new History();
                    history.push(pos);
                    // Start activity to set level, getting lookahead
                    Intent intent = new Intent(getBaseContext(), NewGame.class);
                    startActivityForResult(intent, 1);
                    uiRefresh();
                }
                break;
            case R.id.action_rules:
                Intent rIntent = new Intent(getBaseContext(), OwariRules.class);
                startActivity(rIntent);
                break;
            default:
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        switch (key) {
            case "prefUndo":
            case "prefHint":
                invalidateOptionsMenu();
                break;
            case "prefSlam":
                slam_eat = prefs.getString(key, "1 0").split(" ")[0].equals("1");
                slam_take = Integer.parseInt(prefs.getString(key, "1 0").split(" ")[1]);
                break;
            default:
        }
    }

    public void menuUndo(MenuItem item) {
        // Undo
        if (!history.isEmpty()) {
            pos = history.pop();
            uiRefresh();
        }
    }

    public void menuHint(MenuItem item) throws RuntimeException {
        // Help
        if (pos.player >= 0) {
            new Hint(MainActivity.this).execute(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Lookup by id
        switch (v.getId()) {
            case R.id.play: {
                // Start a new game cycle
                if (pos.player == -1) {
                    // Tapping play before any move lets side 0 start.
                    pos.player = 0;
                } else
                if (pos.player == 1) {
                    // Refresh UI, human to play
                    for (int s = 0; s < 6; s++) {
                        uiButtons[1][s].setText(Integer.toString(pos.pits[1][s]));
                    }
                    break;
                } else if (pos.empty(pos.player)) {
                    // Endgame, no more play
                    break;
                }
                // Request-play
                history.push(pos);
                // One search at a time: enabled again when the computer has moved
                playButton.setEnabled(false);
                new Play().execute(false);
                break;
            }
            default: {
                // Coordinates via lookup
                int sideHand = lookupSide.get(v.getId());
                int pitHand = lookupPit.get(v.getId());
                if (pos.player == -1) {
                    // A first tap on a pit lets the tapped side start.
                    pos.player = sideHand;
                }
                if (sideHand == pos.player) {
                    // Ignore click on empty pit
                    if (pos.pits[sideHand][pitHand] != 0) {
                        // Leave seeds to the opponent unless no other play
                        Position pp = pos.clone();
                        pp.play(pitHand);
                        // A move must leave the opponent some seeds unless every move empties
                        // them.
                        if (!pp.empty(1 - pp.player) || pos.noValidPlay()) {
                            // Save current pos, player may have changed
                            history.push(pos);
                            uiUpdate(pitHand);
                        }
                    }
                }
            }
        }
    }
}
