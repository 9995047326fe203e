/*
 * Robolectric tests that drive MainActivity through its own views, menu and level screen, then
 * read the board back as one string of twelve pit labels and two scores. Tests fix a position by
 * writing the game's pits, scores and side to move through reflection and calling uiRefresh, then
 * tap a pit or Play and compare the shown board. Computer searches run through AsyncTask: by
 * default they run at once, while holdSearches queues them so a test can act mid-search. Delayed
 * work such as restoring highlight colours is released by idling the main looper, for a second
 * where the test needs it.
 */
package com.velrenix.owari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Twelve pits of four seeds, side 0 first, then both scores at zero, in the order board()
     * prints them.
     */
    private static final String START = "4 4 4 4 4 4 4 4 4 4 4 4 0 0";
    /**
     * Kept so the rotation test can recreate, save and destroy the very activity it started.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Queued search tasks, oldest first, filled only while holdSearches is in effect.
     */
    private final List<Runnable> searches = new ArrayList<>();

    /**
     * Running each task on the calling thread makes a computer search finish inside the tap that
     * starts it; the play test calls this again to end holdSearches.
     */
    @Before
    public void runSearchAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // Launches the board and answers the level screen that it opens; 0 checks no level
    private void start(int level) {
        // setup() brings the activity up to resumed, by which point it has already asked for the
        // level screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        answerLevelScreen(level);
    }

    private void answerLevelScreen(int level) {
        // Taking the started request from the shadow's queue means the next call sees only a
        // request made after this one.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        NewGame newGame = Robolectric.buildActivity(NewGame.class, intent).setup().get();
        // With 0 no radio button is clicked, and the level test expects an all-zero lookahead
        // back.
        if (level != 0) {
            newGame.findViewById(level).performClick();
        }
        newGame.findViewById(R.id.action_go).performClick();
        // Passes the level screen's result code and data back against the same intent that started
        // it.
        shadowOf(main).receiveResult(intent, shadowOf(newGame).getResultCode(),
                shadowOf(newGame).getResultIntent());
    }

    private View view(String name) {
        // Looked up by name because names such as button_1_3 are built from a side and a pit
        // number.
        return main.findViewById(main.getResources().getIdentifier(name, "id", "com.velrenix.owari"));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    // Pits of side 0, pits of side 1, then both scores, as shown
    private String board() {
        StringBuilder shown = new StringBuilder();
        for (int side = 0; side < 2; side++) {
            for (int pit = 0; pit < 6; pit++) {
                shown.append(text("button_" + side + "_" + pit)).append(' ');
            }
        }
        // For a fresh game this yields START; a side the game no longer shows appears as six "-"
        // labels.
        return shown + text("result0") + " " + text("result1");
    }

    private int color(String name) {
        // Fails with a cast error if the view's background is not a plain colour.
        return ((ColorDrawable) view(name).getBackground()).getColor();
    }

    private int resource(int color) {
        return ContextCompat.getColor(main, color);
    }

    private void tap(String name) {
        view(name).performClick();
        // Idling runs work the click posted to the main looper, but not work delayed into the
        // future.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int item) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the screen that a menu item starts
    private <T extends Activity> T open(int item, Class<T> screen) {
        menu(item);
        // Menu screens are started without a result, so they are taken from a different queue than
        // the level screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // Searches started from now on wait until runSearch()
    private void holdSearches() {
        // Replaces the at-once executor; each later search sits in searches until runSearch takes
        // it.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
    }

    private void runSearch() {
        // Runs the oldest held search and then idles, so the result it posts to the main looper is
        // applied; with nothing held, remove(0) throws.
        searches.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitSecond() {
        // Moving the clock on one second runs delayed work, such as restoring the pit colours
        // after a move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Sets the pits, scores and side to move of the game's position, then shows it
    private void position(int[] they, int[] we, int score0, int score1, int player) {
        Object pos = ReflectionHelpers.getField(main, "pos");
        // Row 0 is side 0, the top row that board() prints first.
        ReflectionHelpers.setField(pos, "pits", new int[][]{they, we});
        ReflectionHelpers.setField(pos, "score", new int[]{score0, score1});
        ReflectionHelpers.setField(pos, "player", player);
        // Without the refresh the views would still show the old position.
        ReflectionHelpers.callInstanceMethod(main, "uiRefresh");
    }

    private int[] lookAhead() {
        return ReflectionHelpers.getField(main, "lookAhead");
    }

    private int[] row(int level) {
        int[] depths = new int[8];
        // Each row of the lookAhead array is split on spaces, and the first eight values are taken
        // as one depth per stage.
        String[] row = main.getResources().getStringArray(R.array.lookAhead)[level].split(" ");
        for (int stage = 0; stage < 8; stage++) {
            depths[stage] = Integer.parseInt(row[stage]);
        }
        return depths;
    }

    private void assertFreshBoardAndLevelScreen() {
        assertEquals(START, board());
        Intent level = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NewGame.class.getName(), level.getComponent().getClassName());
    }

    @Test
    public void startShowsBoardAndOpensLevelScreen() {
        // start() is not used here because it would consume the level request that the assertion
        // reads.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        assertFreshBoardAndLevelScreen();
    }

    @Test
    public void levelScreenGivesTheLookaheadOfTheCheckedLevel() {
        start(R.id.level2);
        assertArrayEquals(row(2), lookAhead());
    }

    @Test
    public void levelScreenWithNoLevelGivesZerosAndBackingOutKeepsTheLookahead() {
        start(0);
        // No level checked gives eight zero depths.
        assertArrayEquals(new int[8], lookAhead());
        menu(R.id.action_new);
        answerLevelScreen(R.id.level4);
        menu(R.id.action_new);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity newGame = Robolectric.buildActivity(NewGame.class, intent).setup().get();
        // Backing out of the third level screen must leave the level 4 depths in place.
        newGame.onBackPressed();
        shadowOf(main).receiveResult(intent, shadowOf(newGame).getResultCode(),
                shadowOf(newGame).getResultIntent());
        assertArrayEquals(row(4), lookAhead());
    }

    @Test
    public void tapSowsHighlightsAndRestoresColours() {
        start(R.id.level0);
        tap("button_1_3");
        // Pit 1_3's four seeds go to our pits 4 and 5 and their pits 0 and 1: 0 5 5 on our side, 5
        // 5 on theirs.
        assertEquals("5 5 4 4 4 4 4 4 4 0 5 5 0 0", board());
        // Their pit 1, where the last seed fell, is marked darkest; the pit played is a middle
        // shade and every other pit keeps the normal shade.
        assertEquals(resource(R.color.colorAccent700), color("button_0_1"));
        assertEquals(resource(R.color.colorAccent400), color("button_1_3"));
        assertEquals(resource(R.color.colorAccent200), color("button_0_2"));
        waitSecond();
        assertEquals(resource(R.color.colorAccent200), color("button_0_1"));
        assertEquals("Play", text("play"));
    }

    @Test
    public void sowingSkipsItsStartPitAndCapturesStopAtTheirOwnSide() {
        start(R.id.level0);
        // Twelve seeds: five reach our pits 1 to 5, six reach their pits, and the twelfth skips
        // the emptied pit 0, so our pit 1 holds 2 and nothing is captured.
        position(new int[]{1, 1, 1, 1, 1, 1}, new int[]{12, 0, 0, 0, 0, 0}, 0, 0, -1);
        tap("button_1_0");
        assertEquals("2 2 2 2 2 2 0 2 1 1 1 1 0 0", board());
        // Five seeds from our pit 3 end in their pit 2 at 3; going back, their pits 1 and 0 hold 2
        // each, giving 3+2+2 = 7, and capturing stops at their first pit.
        position(new int[]{1, 1, 2, 4, 4, 4}, new int[]{4, 4, 4, 5, 0, 1}, 0, 0, 1);
        tap("button_1_3");
        waitSecond();
        assertEquals("0 0 0 4 4 4 4 4 4 0 1 2 0 7", board());
    }

    @Test
    public void emptyPitsAndStarvingMovesAreRefusedUnlessEveryMoveStarves() {
        start(R.id.level0);
        position(new int[]{4, 4, 4, 4, 4, 4}, new int[]{4, 0, 4, 4, 4, 4}, 0, 0, 1);
        // Pit 1_1 is empty, so the tap is refused and the prompt stays.
        tap("button_1_1");
        waitSecond();
        assertEquals("Your move", text("play"));
        position(new int[6], new int[]{1, 0, 0, 0, 0, 1}, 0, 0, 1);
        // This move keeps their empty side empty while pit 1_5 could feed them, so the board stays
        // the same.
        tap("button_1_0");
        assertEquals("0 0 0 0 0 0 1 0 0 0 0 1 0 0", board());
        tap("button_1_5");
        assertEquals("1 0 0 0 0 0 1 0 0 0 0 0 0 0", board());
        // Here every move leaves them empty, so the starving move is allowed and ends the game.
        position(new int[6], new int[]{1, 1, 0, 0, 0, 0}, 0, 0, 1);
        tap("button_1_0");
        assertEquals("- - - - - - 0 2 0 0 0 0 0 0", board());
    }

    @Test
    public void everyGrandSlamChoiceOfTheSettings() {
        // Each pair is a prefSlam value and the board expected once two seeds from pit 1_5 take
        // all four of their seeds: with "1 0" the capture counts and our last 3 seeds stay shown,
        // with "0 0" nothing is captured, with "1 -1" our 3 seeds go to their score, with "1 1" we
        // score 4+3 = 7.
        String[][] choices = {
                {"1 0", "- - - - - - 3 0 0 0 0 0 0 4"},
                {"0 0", "2 2 0 0 0 0 3 0 0 0 0 0 0 0"},
                {"1 -1", "- - - - - - 0 0 0 0 0 0 3 4"},
                {"1 1", "- - - - - - 0 0 0 0 0 0 0 7"}};
        start(R.id.level0);
        for (String[] choice : choices) {
            PreferenceManager.getDefaultSharedPreferences(main).edit()
                    .putString("prefSlam", choice[0]).commit();
            position(new int[]{1, 1, 0, 0, 0, 0}, new int[]{3, 0, 0, 0, 0, 2}, 0, 0, 1);
            tap("button_1_5");
            // The prefSlam value is the failure message, so a failure names its choice.
            assertEquals(choice[0], choice[1], board());
        }
    }

    @Test
    public void playMakesTheComputerMoveThenOnlyRefreshesOnOurTurn() {
        start(R.id.level1);
        // Holding the search lets the test see the state while the computer is still thinking.
        holdSearches();
        tap("play");
        // While the computer searches, play can't be tapped again, and a new game drops its move
        assertFalse(view("play").isEnabled());
        menu(R.id.action_new);
        runSearch();
        // The held search finished after the new game, and the board still shows a fresh game.
        assertEquals(START, board());
        assertTrue(view("play").isEnabled());
        runSearchAtOnce();
        tap("play");
        waitSecond();
        String[] shown = board().split(" ");
        int emptied = 0;
        int seeds = 0;
        // The loop adds all fourteen values, scores included; an opening move captures nothing, so
        // the total stays 48.
        for (int i = 0; i < 14; i++) {
            seeds += Integer.parseInt(shown[i]);
            // Only the first six values are the computer's pits, and exactly one of them should
            // have been emptied.
            emptied += i < 6 && shown[i].equals("0") ? 1 : 0;
        }
        assertEquals(1, emptied);
        assertEquals(48, seeds);
        assertEquals("Your move", text("play"));
        String after = board();
        // On our turn Play changes nothing on the board.
        tap("play");
        waitSecond();
        assertEquals(after, board());
    }

    @Test
    public void computerPlaysTheBestPitAtTheDepthOfItsLevelAndFeedsUs() {
        start(R.id.level1);
        // At level 1 the computer moves its single seed from pit 0 into pit 1.
        position(new int[]{1, 0, 1, 3, 2, 1}, new int[]{0, 0, 0, 0, 0, 1}, 21, 18, 0);
        tap("play");
        assertEquals("0 1 1 3 2 1 0 0 0 0 0 1 21 18", board());
        // Only pit 5's six seeds reach our empty side, one per pit, so that move is chosen.
        position(new int[]{1, 0, 0, 0, 0, 6}, new int[6], 0, 0, 0);
        tap("play");
        assertEquals("1 0 0 0 0 0 1 1 1 1 1 1 0 0", board());
    }

    @Test
    public void endOfGameShowsTheFinishAndMarksTheWinner() {
        start(R.id.level0);
        // The computer's only move leaves us with nothing, so our row turns to dashes and the game
        // ends with 24 against 23.
        position(new int[]{1, 0, 0, 0, 0, 0}, new int[6], 24, 23, 0);
        tap("play");
        assertEquals("0 1 0 0 0 0 - - - - - - 24 23", board());
        assertEquals("Game over", text("play"));
        // Side 0, which scored 24, gets the darker panel.
        assertEquals(resource(R.color.colorPrimary900), color("they_layout"));
        assertEquals(resource(R.color.colorPrimaryDark), color("we_layout"));
    }

    @Test
    public void hintLightsTheBestPit() {
        start(R.id.level0);
        // Level 0 search from this position; the test expects only our pit 0 to be lit.
        position(new int[]{0, 0, 1, 0, 0, 1}, new int[]{1, 0, 0, 2, 1, 1}, 20, 21, 1);
        menu(R.id.action_hint);
        for (int pit = 0; pit < 6; pit++) {
            assertEquals(resource(pit == 0 ? R.color.colorAccent400 : R.color.colorAccent200),
                    color("button_1_" + pit));
        }
    }

    @Test
    public void undoGoesBackToThePositionBeforeTheLastMove() {
        start(R.id.level0);
        tap("button_1_3");
        String afterOne = board();
        tap("play");
        // The first undo takes back the computer's move and the second takes back ours.
        menu(R.id.action_undo);
        assertEquals(afterOne, board());
        menu(R.id.action_undo);
        assertEquals(START, board());
    }

    @Test
    public void newGameGivesAFreshBoardAndTheLevelScreen() {
        start(R.id.level0);
        tap("button_1_3");
        // A new game after a move must still give START and ask for a level.
        menu(R.id.action_new);
        assertFreshBoardAndLevelScreen();
    }

    @Test
    public void rulesScreenRendersTheHtmlRules() {
        start(R.id.level0);
        Activity rules = open(R.id.action_rules, OwariRules.class);
        String shown = ((TextView) rules.findViewById(R.id.rules)).getText().toString();
        // The text shows a heading from the rules but no literal bold tags, so the HTML was
        // rendered.
        assertTrue(shown.contains("Sowing"));
        assertFalse(shown.contains("<b>"));
    }

    @Test
    public void settingsApplyAtOnce() {
        start(R.id.level0);
        OwariSettings settings = open(R.id.preferences, OwariSettings.class);
        ((CheckBoxPreference) settings.findPreference("prefUndo")).setChecked(false);
        ((ListPreference) settings.findPreference("prefSlam")).setValue("0 0");
        // Idling lets work posted by the preference changes run before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.action_undo));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_hint));
        // Choosing "0 0" clears the activity's slam_eat flag.
        assertFalse(ReflectionHelpers.<Boolean>getField(main, "slam_eat"));
    }

    @Test
    public void rotationKeepsTheGameAndItsLookahead() {
        start(R.id.level3);
        tap("button_1_3");
        String shown = board();
        // Recreating keeps the board, the level 3 depths and the undo history.
        main = controller.recreate().get();
        assertEquals(shown, board());
        assertArrayEquals(row(3), lookAhead());
        menu(R.id.action_undo);
        assertEquals(START, board());
        // After the process is killed, the restored game still captures a whole side
        Bundle saved = new Bundle();
        // Only what goes into this Bundle outlives the destroyed activity.
        controller.pause().saveInstanceState(saved).stop().destroy();
        Parcel parcel = Parcel.obtain();
        // Writing to a Parcel and reading it back forces every saved value through serialisation,
        // as after the process is killed.
        saved.writeToParcel(parcel, 0);
        // Rewinding to the start lets readBundle read what was just written.
        parcel.setDataPosition(0);
        main = Robolectric.buildActivity(MainActivity.class)
                .setup(parcel.readBundle(MainActivity.class.getClassLoader())).get();
        position(new int[]{1, 1, 0, 0, 0, 0}, new int[]{3, 0, 0, 0, 0, 2}, 0, 0, 1);
        tap("button_1_5");
        // Same outcome as the "1 0" choice in the grand slam test.
        assertEquals("- - - - - - 3 0 0 0 0 0 0 4", board());
    }
}
