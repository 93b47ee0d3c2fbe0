/*
 * Computes the case-insensitive Levenshtein edit distance between two strings. It keeps a single
 * cost row, and if the computation throws, it returns the longer string's length instead.
 */
package com.ixdalio.spkit;

public class LevenshteinDistance {
    public static int difference(String str1, String str2) {
        int difference = 0;
        try {
            str1 = str1.toLowerCase();
            str2 = str2.toLowerCase();
            int[] costs = new int[str2.length() + 1];
            for (int i = 0; i < costs.length; i++)
                costs[i] = i;
            for (int i = 1; i <= str1.length(); i++) {
                costs[0] = i;
                int nw = i - 1;
                for (int j = 1; j <= str2.length(); j++) {
                    // costs[j] still holds the row above (a deletion), costs[j-1] the current row
                    // (an insertion), and nw the diagonal (a match or substitution); for example,
                    // "Cat" against "cut" gives 1.
                    int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), str1.charAt(i - 1) == str2.charAt(j - 1) ? nw : nw + 1);
                    nw = costs[j];
                    costs[j] = cj;
                }
            }
            difference = costs[str2.length()];
        } catch (Exception e) {
            if (str1.length() > str2.length())
                difference = str1.length(); else
                difference = str2.length();
        }
        return difference;
        //returns 0 if str1 is equal to str2 and returns the longer length of str1 and str2 if exception occurs
    }
}
