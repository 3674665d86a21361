package com.branofen.android.global;

import java.util.Locale;

/**
 * Names and profile photos of the robot users that MyTestActivity creates. Entry i belongs to the
 * robot with index i (0..499); the few names repeat, and the user name gets the index appended.
 * Photos are the files that MyTestActivity uploads, served from this machine.
 */
public class RobotUsers {
    /**
     * Each array holds one entry per robot index, from 0 to COUNT - 1.
     */
    private static final int COUNT = 500;
    private static final String[] MAN_NAMES = {"Adam", "Ben", "Carl", "David", "Erik", "Felix", "Jonas", "Leon"};
    private static final String[] WOMAN_NAMES = {"Anna", "Clara", "Emma", "Julia", "Lena", "Marie", "Nora", "Sofia"};

    public static final String[] MAN_USER_NAMES = names(MAN_NAMES);
    public static final String[] WOMAN_USER_NAMES = names(WOMAN_NAMES);
    public static final String[] MAN_PROFILE_URLS = urls("Men", "Man");
    public static final String[] WOMAN_PROFILE_URLS = urls("Women", "Woman");

    private static String[] names(String[] base) {
        String[] result = new String[COUNT];
        for (int i = 0; i < COUNT; i++)
            result[i] = base[i % base.length];
        return result;
    }

    private static String[] urls(String folder, String prefix) {
        String[] result = new String[COUNT];
        for (int i = 0; i < COUNT; i++)
            result[i] = String.format(Locale.ENGLISH, "http://127.0.0.1/RobotUsers/%s/%s_%05d.jpg", folder, prefix, i);
        return result;
    }
}
