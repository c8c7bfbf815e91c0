/*
 * A subject as a tree of public fields with implicit no-argument constructors, filled by the
 * database and Gson. Subject holds Extra and its lessons by key, and each Lesson holds its
 * questions in three maps. The maps start out empty, so a lesson without questions still gives
 * empty maps rather than null. CacheTest checks that objectives and shorts each hold a subset of
 * the keys in questions.
 */
package com.norvavik.corioclasses.models;

import java.util.HashMap;
import java.util.Map;

/**
 * One subject as stored under /subjects/&lt;id&gt;, with its lessons and their questions. Plain
 * public fields, so the database and Gson map it directly.
 */
public class Subject {

    /** node name of the subject, copied in by Cache */
    public String key;
    /** storage path of the subject image */
    public String image;
    public Extra extra;
    /** lessons by key */
    public Map<String, Lesson> lessons;

    /**
     * title and data version of a subject
     */
    public static class Extra {
        public String title;
        /**
         * A subject node without a version reads as 0. CacheTest shows the synced value saved in
         * preferences and a matching value reusing the encrypted file.
         */
        public int version;
    }

    /**
     * one lesson; Cache fills its question maps
     */
    public static class Lesson {
        public String key;
        public String name;
        public String image;
        public boolean published;
        /** saved score in percent, -1 when none */
        public int score;
        public boolean locked;
        /** every published question by key */
        public Map<String, Question> questions = new HashMap<>();
        /** published objective questions by key */
        public Map<String, Question> objectives = new HashMap<>();
        /** published short questions by key */
        public Map<String, Question> shorts = new HashMap<>();
    }

    /**
     * one question as stored under /questions/&lt;key&gt;
     */
    public static class Question {
        public String key;
        public String lesson;
        public boolean published;
        public String type;
        public String question;
        public String optA;
        public String optB;
        public String optC;
        public String optD;
        /** letter of the right option, A to D */
        public String answer;
        public String desc;
        public String imgQuestion;
        public String imgOptA;
        public String imgOptB;
        public String imgOptC;
        public String imgOptD;
        public String imgDesc;
        public String imgAnswer;
    }
}
