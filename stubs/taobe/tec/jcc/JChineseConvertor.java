// Stands in for taobe.tec.jcc (JChineseConvertor, not served in any Maven repository): simplified /
// traditional Chinese conversion, handed on to opencc4j's ZhConverterUtil (served).
package taobe.tec.jcc;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;
import java.util.List;

public class JChineseConvertor {
    private static JChineseConvertor instance;

    /** The real library loads its tables here, hence the IOException its callers catch. */
    public static synchronized JChineseConvertor getInstance() throws IOException {
        if (instance == null) instance = new JChineseConvertor();
        return instance;
    }

    public char s2t(char c) {
        List<String> list = ZhConverterUtil.toTraditional(c);
        return list == null || list.isEmpty() || list.get(0).length() != 1 ? c : list.get(0).charAt(0);
    }

    public String s2t(String text) {
        return ZhConverterUtil.toTraditional(text);
    }

    public String t2s(String text) {
        return ZhConverterUtil.toSimple(text);
    }
}
