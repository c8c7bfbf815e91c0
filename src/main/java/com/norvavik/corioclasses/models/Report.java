/*
 * Plain string fields naming where the reported question sits, plus the text.
 */
package com.norvavik.corioclasses.models;

/**
 * A user's report on one question, pushed under /reports.
 */
public class Report {
    public String subject;
    public String lesson;
    public String question;
    public String text;
}
