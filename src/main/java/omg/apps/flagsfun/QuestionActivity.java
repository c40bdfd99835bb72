/*
 * Runs a ten-question flag quiz. On creation it reads a JSON question file from assets, parses it
 * into a pool of Question objects, draws ten at random and shows the first. Each answer click
 * scores the current question against the shared counters and advances to the next. After the
 * tenth click it disables the buttons and opens a result dialog. Retry draws a fresh ten from the
 * same pool, and Finish sends a tracker transaction and closes the screen.
 */
package omg.apps.flagsfun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavel.tracker.DalvavelTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends Activity {
    Button answer1;
    Button answer2;
    Button answer3;
    DynamicImageView flag;
    RelativeLayout layoutquestions;
    TextView questiontext;
    /**
     * current_question indexes selectedquestions from 0 to 9, and correct counts right answers in
     * the current game; init and reset set both back to 0.
     */
    public int current_question;
    public int correct;
    ArrayList<Question> questions;
    ArrayList<Question> selectedquestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        DalvavelTracker.getInstance().sendEvent("Quiz screen.");
        DalvavelTracker.getInstance().sendTransaction("Quiz new game started", "Quiz started");


        // init must come before showQuestion because it binds the buttons, image and text views
        // and zeroes the counters that showQuestion and the click handler read.
        init();
        questions = readFromJsonStringToList(LoadJSONFromAsset());
        selectedquestions = selectQuestions(questions);
        showQuestion(current_question);

        answer1.setOnClickListener(Clicks);
        answer2.setOnClickListener(Clicks);
        answer3.setOnClickListener(Clicks);


        Typeface font = Typeface.createFromAsset( getApplicationContext().getAssets(), "ARTBRUSH.TTF" );
        questiontext.setTypeface(font);
    }

    View.OnClickListener Clicks = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // findViewById on a view first matches the view's own id, so b is the button that was
            // tapped.
            Button b = (Button)  v.findViewById(v.getId());

            // Indexes 0 to 8 score the answer and move on. At index 9 the tenth answer ends the
            // game, and the buttons are disabled so a further click cannot read index 10.
            if (current_question < 9) {
                checkAnswer(b.getText().toString(), selectedquestions.get(current_question).getId_correct(), current_question);
                current_question++;
                showQuestion(current_question);
            } else {
                checkAnswer(b.getText().toString(), selectedquestions.get(current_question).getId_correct(), current_question);
                answer1.setEnabled(false);
                answer2.setEnabled(false);
                answer3.setEnabled(false);
                showEndingDialog();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pytanie, menu);
        return true;
    }

    public void init() {
        questions = new ArrayList<Question>();
        answer1=(Button) findViewById(R.id.buttonAnswer1);
        answer2=(Button) findViewById(R.id.buttonAnswer2);
        answer3=(Button) findViewById(R.id.buttonAnswer3);
        flag = (DynamicImageView) findViewById(R.id.imageViewFlag);
        questiontext=(TextView) findViewById(R.id.textViewQuestion);
        layoutquestions=(RelativeLayout) findViewById(R.id.layoutQuestions);
        selectedquestions = new ArrayList<Question>();
        correct=0;
        current_question=0;
    }

    /**
     * Picks ten distinct questions by drawing from a copy and removing each pick. For example,
     * with a pool of 12, nextInt(12) may return 5; that item is taken and removed, and the next
     * draw uses nextInt(11).
     */
    ArrayList<Question> selectQuestions(ArrayList<Question> allquestions) {
        ArrayList<Question> tmp = new ArrayList<Question>();
        // draw from a copy so the full question pool stays intact for later games
        ArrayList<Question> pool = new ArrayList<Question>(allquestions);
        Random r = new Random();
        int nr;
        // The pool must hold at least ten questions: once the copy is empty, nextInt(0) throws
        // IllegalArgumentException.
        for (int i = 0; i <10; i++){
            nr = r.nextInt(pool.size());
            tmp.add(pool.get(nr));
            pool.remove(nr);
        }
        return tmp;
    }

    /**
     * The answer texts are shown in upper case, and checkAnswer compares against that same
     * upper-case form, so the two must stay in step.
     */
    void showQuestion(int nr){

        answer1.setText(selectedquestions.get(nr).getAnswers()[0].toUpperCase(Locale.getDefault()));
        answer2.setText(selectedquestions.get(nr).getAnswers()[1].toUpperCase(Locale.getDefault()));
        answer3.setText(selectedquestions.get(nr).getAnswers()[2].toUpperCase(Locale.getDefault()));

        fitTextButton(answer1, selectedquestions.get(nr).getAnswers()[0].toUpperCase(Locale.getDefault()));
        fitTextButton(answer2, selectedquestions.get(nr).getAnswers()[1].toUpperCase(Locale.getDefault()));
        fitTextButton(answer3, selectedquestions.get(nr).getAnswers()[2].toUpperCase(Locale.getDefault()));

        // The drawable name is the lower-cased filename without ".png", so "Poland.png" looks up
        // the drawable "poland"; getIdentifier returns 0 when no such drawable exists.
        String file = selectedquestions.get(nr).getFilename().toLowerCase(Locale.getDefault()).replace(".png", "");
        int idres = getResources().getIdentifier(file, "drawable", getPackageName());
        flag.setImageResource(idres);

    }
    /**
     * Finds which of the three answers the tapped text matches and compares its 1-based position
     * with correctnnmbr. For example, with answers France, Italy and Spain and a correct value of
     * 2, tapping ITALY matches at i = 1, so i + 1 = 2 counts as correct. If two answers share the
     * same upper-case text, the first match decides.
     */
    void checkAnswer(String useranswer, int correctnnmbr, int qid){
        Question p = selectedquestions.get(qid);
        boolean poprawna = false;
        for (int i = 0; i <3; i++) {
            if (useranswer.equals(p.getAnswers()[i].toUpperCase(Locale.getDefault()))) {
                if (i + 1 == correctnnmbr) { correct++; poprawna = true; }
                break;
            }
        }
        if (poprawna) {
            Toast.makeText(getApplicationContext(), R.string.correct_answer, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.wrong_answer, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The asset name is the prefix string resource plus "-flagquestions.txt"; a prefix of "en"
     * would open "en-flagquestions.txt". The bytes reported by available() are read in one call
     * and decoded as UTF-8, and any IOException yields null.
     */
    public String LoadJSONFromAsset() {
        String json = null;
        try {
            String file = getString(R.string.prefix) + "-flagquestions.txt";
            InputStream is = getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "utf-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Every element needs "filename", an integer "correct" and an "answers" object with keys "1",
     * "2" and "3". A single missing or mistyped key throws JSONException, and the method then
     * returns null instead of a partial list.
     */
    public ArrayList<Question> readFromJsonStringToList(String json) {
        try {
            ArrayList<Question> list = new ArrayList<Question>();
            JSONArray array = new JSONArray(json);
            for (int i=0; i<array.length(); i++) {
                Question p =  new Question();
                JSONObject pytanie = array.getJSONObject(i);
                p.setFilename(pytanie.getString("filename"));
                p.setId_correct(pytanie.getInt("correct"));
                JSONObject odp = pytanie.getJSONObject("answers");
                p.getAnswers()[0] = odp.getString("1");
                p.getAnswers()[1] = odp.getString("2");
                p.getAnswers()[2] = odp.getString("3");
                list.add(p);
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void showEndingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = null;
        // Score bands for the title are 0–3, 4–6, 7–9 and exactly 10.
        if (correct <= 3) { title = getString(R.string.end_dialog_less_three); }
        else if (correct > 3 && correct <= 6) { title = getString(R.string.end_dialog_five_to_six); }
        else if (correct > 6 && correct <=9) { title = getString(R.string.end_dialog_seven_nine); }
        else if (correct == 10) { title = getString(R.string.end_dialog_max); }

        builder.setTitle(title);
        builder.setMessage(getString(R.string.end_dialog_message) + " " + correct + "/10");
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.end_game_dialog_retry,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // reset sets current_question back to 0 and draws a new set, so
                        // showQuestion here displays the first question of the new game.
                        reset();
                        showQuestion(current_question);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(R.string.end_game_dialog_finish,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DalvavelTracker.getInstance().sendTransaction("Quiz game ended", "Quiz ended");
                        finish();
                        dialog.cancel();
                    }
                });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts a new game by drawing ten new questions from the full pool that onCreate loaded, and
     * re-enables the buttons the last click disabled.
     */
    public void reset() {
        correct = 0;
        current_question = 0;
        selectedquestions = selectQuestions(questions);
        answer1.setEnabled(true);
        answer2.setEnabled(true);
        answer3.setEnabled(true);
        DalvavelTracker.getInstance().sendTransaction("Quiz new game started", "Quiz started");
    }


    /**
     * Chooses a plural form for a point count: 1 gives the singular, 2 to 4 the middle form, and
     * anything else, including 0, the third form.
     */
    public String pointsEnding(int gained) {
        if (gained ==1) {return getString(R.string.enum_single_point); }
        else if (gained >1 && gained <5) {return getString(R.string.enum_two_to_four_points); }
        else {return getString(R.string.enum_other_points);}
    }

    private void fitTextButton(Button button, String text) {
        Rect bounds = new Rect();
        Paint textPaint = button.getPaint();

        // The base size is the button_text_size dimension in pixels divided by density. It is used
        // as the starting value because setTextSize(int) takes scaled units, not pixels.
        int textSize = (int) (getResources().getDimensionPixelSize(R.dimen.button_text_size) / getResources().getDisplayMetrics().density);
        // The space for text is the default button width in pixels minus 30 dp on each side. At
        // density 2 with a 300 px width, that gives 300 − 120 = 180 px.
        int buttonWidth = (int) (getResources().getDimension(R.dimen.activity_default_button_width) - (30 * getResources().getDisplayMetrics().density) * 2);

        button.setTextSize(textSize); //dopasowanie czcionki do aktualnej
        // setTextSize also changes the size on the button's paint, so each pass measures the text
        // at one unit smaller. The loop stops at the first size whose text width fits, or when the
        // size reaches 0.
        while(textSize > 0) {
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            int width = bounds.width();
            if(width <= buttonWidth) { break; }

            textSize--;
            button.setTextSize(textSize);
            button.invalidate();
        }

        button.invalidate();
    }

}
