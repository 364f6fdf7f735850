/*
 * Turns a string into a search form holding its full pinyin and its initials, separated by one
 * space. Each character that pinyin4j can convert adds its first reading, lowercase and without
 * tones; any other character is lowercased and added to both parts. For the name in the sync test
 * the result is zhangsan zs, as that test expects.
 */
package kd.bos.ais.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtil {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // This makes ü come out as v.
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static String getMergePinyin(String s) throws BadHanyuPinyinOutputFormatCombination {
        StringBuilder full = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        for (char c : s.toCharArray()) {
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (pinyin != null && pinyin.length > 0) {
                full.append(pinyin[0]);
                // Only the first reading of a character that has several is used.
                initials.append(pinyin[0].charAt(0));
            } else {
                String other = String.valueOf(c).toLowerCase();
                full.append(other);
                initials.append(other);
            }
        }
        return full + " " + initials;
    }
}
