/*
 * Plain holder for one quiz question, filled through its setters and read by the quiz.
 */
package omg.apps.flagsfun;

/**
 * One quiz question: the flag's image file, its three answers and which of them (1 to 3) is
 * correct.
 */
public class Question {
    private String filename;
    private int id_correct;
    /**
     * Always exactly three slots. getAnswers returns this array itself, so callers fill and read
     * the answers in place.
     */
    private final String[] answers = new String[3];

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getId_correct() {
        return id_correct;
    }

    public void setId_correct(int id_correct) {
        this.id_correct = id_correct;
    }

    public String[] getAnswers() {
        return answers;
    }
}
