package com.app.rcn.database;

import com.orm.SugarRecord;

import java.util.List;

/**
 * Sugar ORM record in table DB_QUESTIONS: a security question, the user's answer to it, and
 * whether it has been asked.
 */
public class DBQuestions extends SugarRecord {

    private String question;
    private String answer;
    private boolean asked;

    public DBQuestions() {
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setAsked(boolean asked) {
        this.asked = asked;
    }

    public static List<DBQuestions> listAll() {
        return listAll(DBQuestions.class);
    }

    public static List<DBQuestions> findQuestions(String question) {
        return find(DBQuestions.class, "QUESTION = ?", question);
    }

    public static void deleteRecords() {
        executeQuery("DELETE FROM DB_QUESTIONS");
    }
}
