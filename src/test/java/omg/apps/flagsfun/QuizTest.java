/*
 * Drives QuestionActivity under Robolectric. launch() starts the package's launcher activity.
 * answer() clicks the right or a wrong button, chosen from the current question's getId_correct,
 * and playGame() answers all ten questions to reach the end-of-game AlertDialog. The tests read
 * the activity's fields (selectedquestions, current_question, correct, the answer buttons)
 * directly, so those must stay visible to this package. click() presses a dialog button and then
 * idles the main looper, so that work posted by the click runs before the asserts.
 */
package omg.apps.flagsfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    // The launcher shows ten distinct questions, the first one's flag, its answers in upper case, the font and the menu.
    @Test
    public void firstQuestionShowsFlagAndAnswers() {
        QuestionActivity activity = launch();
        // HashSet drops elements that are equal, so a repeated question would make the size
        // smaller than 10.
        assertEquals(10, new HashSet<>(activity.selectedquestions).size());
        Question first = activity.selectedquestions.get(0);
        // Robolectric records the resource id a drawable was created from. Its entry name must
        // match the filename lower-cased with .png removed, so a filename "Peru.PNG" gives "peru".
        int flagId = shadowOf(activity.flag.getDrawable()).getCreatedFromResId();
        assertEquals(first.getFilename().toLowerCase().replace(".png", ""),
                activity.getResources().getResourceEntryName(flagId));
        Button[] buttons = buttons(activity);
        for (int i = 0; i < 3; i++) {
            // The three buttons show the answers in array order, upper-cased.
            assertEquals(first.getAnswers()[i].toUpperCase(), buttons[i].getText().toString());
        }
        assertEquals("Which country does this flag belong to?", activity.questiontext.getText().toString());
        // Robolectric's legacy typeface shadow keeps the family name the typeface was created
        // with.
        ShadowLegacyTypeface font = Shadow.extract(activity.questiontext.getTypeface());
        assertEquals("ARTBRUSH.TTF", font.getFontDescription().getFamilyName());
        RoboMenu menu = new RoboMenu(activity);
        // onCreateOptionsMenu must return true for the menu to be shown, and it must have inflated
        // the settings item.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
    }

    // Answers are checked, scored and move on; after the tenth the buttons lock and the score shows.
    @Test
    public void answersAreScoredAndTheTenthEndsTheGame() {
        QuestionActivity activity = launch();
        // A right answer toasts, adds one to correct and moves current_question on to the next
        // question.
        answer(activity, true);
        assertEquals("Correct!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.correct);
        assertEquals(1, activity.current_question);
        // A wrong answer leaves correct at 1 but still advances current_question.
        answer(activity, false);
        assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.correct);
        assertEquals(2, activity.current_question);
        // Eight more right answers end the game at 1 + 8 = 9 correct, which falls in the 7-9 band,
        // hence "Great job" and 9/10.
        for (int i = 2; i < 10; i++) {
            answer(activity, true);
        }
        // After the tenth answer every button must be disabled, so that no eleventh answer can be
        // given.
        for (Button b : buttons(activity)) {
            assertFalse(b.isEnabled());
        }
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Great job", dialog.getTitle().toString());
        assertEquals("Your score: 9/10", dialog.getMessage().toString());
    }

    // The ending title's score bands 0-3, 4-6, 7-9 and 10, at their edges.
    @Test
    public void endingTitleFollowsScoreBands() {
        QuestionActivity activity = launch();
        int[] scores = {0, 3, 4, 6, 7, 10};
        String[] titles = {"Keep practising", "Keep practising", "Not bad", "Not bad", "Great job", "Perfect score!"};
        for (int s = 0; s < scores.length; s++) {
            // playGame answers the first scores[s] questions right and the rest wrong, so a score
            // of 3 means three right and seven wrong.
            AlertDialog dialog = playGame(activity, scores[s]);
            assertEquals(titles[s], shadowOf(dialog).getTitle().toString());
            // The positive button is retry; it restarts the game, so the same activity can play
            // the next score with enabled buttons.
            click(dialog, AlertDialog.BUTTON_POSITIVE);
        }
    }

    // Retry draws a new ten and starts over.
    @Test
    public void retryStartsANewGame() {
        QuestionActivity activity = launch();
        // A copy keeps the first draw for comparison, even if retry changes the list in place.
        List<Question> before = new ArrayList<>(activity.selectedquestions);
        click(playGame(activity, 5), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, activity.correct);
        assertEquals(0, activity.current_question);
        // The new draw must differ from the first one in its questions or their order.
        assertNotEquals(before, activity.selectedquestions);
        assertEquals(10, new HashSet<>(activity.selectedquestions).size());
        for (Button b : buttons(activity)) {
            assertTrue(b.isEnabled());
        }
        // The first button shows the new first question's answer, so the screen has been refreshed
        // and does not show the old game.
        assertEquals(activity.selectedquestions.get(0).getAnswers()[0].toUpperCase(), activity.answer1.getText().toString());
    }

    // Finish sends the tracker transaction and ends the activity.
    @Test
    public void finishSendsTransactionAndEndsActivity() throws Exception {
        QuestionActivity activity = launch();
        // The negative button is finish. It ends the activity at once, while the tracker
        // transaction goes out in the background, so it is polled for.
        click(playGame(activity, 5), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        TestApp.waitUntil(() -> StandInServer.start().requests().stream().anyMatch(r -> r.path.equals("/track")
                && r.body.contains("\"event\":\"Quiz game ended\"") && r.body.contains("\"description\":\"Quiz ended\"")));
    }

    private static QuestionActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("omg.apps.flagsfun");
        // setup() runs create, start, post-create, resume and visible, so the first question is
        // already shown when the activity is returned.
        return Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
    }

    private static Button[] buttons(QuestionActivity activity) {
        return new Button[] {activity.answer1, activity.answer2, activity.answer3};
    }

    private static void answer(QuestionActivity activity, boolean right) {
        // getId_correct is 1-based; subtracting 1 gives the index into the three buttons.
        int correct = activity.selectedquestions.get(activity.current_question).getId_correct() - 1;
        // (correct + 1) % 3 is always a different button: an index of 2 gives 0, and an index of 0
        // gives 1.
        buttons(activity)[right ? correct : (correct + 1) % 3].performClick();
    }

    private static AlertDialog playGame(QuestionActivity activity, int rightAnswers) {
        for (int i = 0; i < 10; i++) {
            // The first rightAnswers questions are answered right and the rest wrong; rightAnswers
            // 5 gives five of each.
            answer(activity, i < rightAnswers);
        }
        // After the tenth answer, the latest dialog is the end-of-game one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs what the click posted to the main looper before the caller asserts on the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
