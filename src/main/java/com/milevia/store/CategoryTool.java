/*
 * Hard-coded lookup tables keyed by an integer site id: the category tiles for a site, the ranking
 * sections shown for it, and the display name of a numeric category id. All three methods are
 * stateless static switches, and each call builds new objects, so callers may change the returned
 * lists without affecting later calls. Site ids outside the listed cases give an empty list from
 * the two list builders and a fixed fallback name from the name lookup. The three tables are kept
 * separately, so adding a site means editing each method, and their category names and counts do
 * not line up with one another.
 */
package com.milevia.store;

import com.onedrop.reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, and every method is static.
 */
public class CategoryTool {

    /**
     * Returns the category entries for one site in display order, with each entry's drawable
     * chosen per site so different sites show different icon sets. The first constructor argument
     * is the site number stored in the entry, normally equal to siteId; entries built with the
     * four-argument form carry a second name beside the first. An unknown siteId, such as 6, falls
     * to default and yields an empty list, not null.
     */
    public static List<WMCategory> getCategoryId(int siteId) {
        List<WMCategory> categories = new ArrayList<>();
        // The order of the add calls is the order of the returned list, so a caller using list
        // positions sees 21 entries for site 3, 11 for site 4, 12 for site 5, 14 for site 7 and 12
        // for site 9.
        switch (siteId) {
            case 3:
                categories.add(new WMCategory(3, "奇幻异世", "玄幻小说", R.drawable.d1d_001));
                categories.add(new WMCategory(3, "奇幻小说", R.drawable.d1d_002));
                categories.add(new WMCategory(3, "修真小说", R.drawable.d1d_003));
                categories.add(new WMCategory(3, "都市生活", "都市小说", R.drawable.d1d_004));
                categories.add(new WMCategory(3, "言情小说", R.drawable.d1d_005));
                categories.add(new WMCategory(3, "历史小说", R.drawable.d1d_006));
                categories.add(new WMCategory(3, "同人小说", R.drawable.d1d_007));
                categories.add(new WMCategory(3, "武侠小说", R.drawable.d1d_008));
                categories.add(new WMCategory(3, "科幻小说", R.drawable.d1d_009));
                categories.add(new WMCategory(3, "游戏小说", R.drawable.d1d_010));
                categories.add(new WMCategory(3, "军事小说", R.drawable.d1d_011));
                categories.add(new WMCategory(3, "竞技小说", R.drawable.d1d_012));
                categories.add(new WMCategory(3, "灵异小说", R.drawable.d1d_013));
                categories.add(new WMCategory(3, "商战小说", R.drawable.d1d_014));
                categories.add(new WMCategory(3, "校园小说", R.drawable.d1d_015));
                categories.add(new WMCategory(3, "官场小说", R.drawable.d1d_016));
                categories.add(new WMCategory(3, "职场小说", R.drawable.d1d_017));
                // These three entries are built with site number 4 and the bxg drawables, the same
                // values used in the site 4 list, so inside site 3's list they carry 4 rather than
                // 3 in their site field.
                categories.add(new WMCategory(4, "耽美同人", R.drawable.bxg_002));
                categories.add(new WMCategory(4, "文学名著", R.drawable.bxg_008));
                categories.add(new WMCategory(4, "人物传记", R.drawable.bxg_009));
                // Added after the three site 4 entries, so this is the last item of the site 3
                // list.
                categories.add(new WMCategory(3, "其他小说", R.drawable.d1d_018));
                break;
            case 4:
                categories.add(new WMCategory(4, "都市言情", R.drawable.bxg_001));
                categories.add(new WMCategory(4, "耽美同人", R.drawable.bxg_002));
                categories.add(new WMCategory(4, "玄幻奇幻", R.drawable.bxg_003));
                categories.add(new WMCategory(4, "穿越架空", R.drawable.bxg_004));
                categories.add(new WMCategory(4, "科幻竞技", R.drawable.bxg_005));
                categories.add(new WMCategory(4, "鬼话悬疑", R.drawable.bxg_006));
                categories.add(new WMCategory(4, "军事历史", R.drawable.bxg_007));
                categories.add(new WMCategory(4, "文学名著", R.drawable.bxg_008));
                categories.add(new WMCategory(4, "人物传记", R.drawable.bxg_009));
                categories.add(new WMCategory(4, "官场商战", R.drawable.bxg_010));
                categories.add(new WMCategory(4, "乡土风情", R.drawable.bxg_011));

                break;
            case 5:
                categories.add(new WMCategory(5, "都市言情", R.drawable.ff_001));
                categories.add(new WMCategory(5, "玄幻魔法", R.drawable.ff_002));
                categories.add(new WMCategory(5, "武侠修真", R.drawable.ff_003));
                categories.add(new WMCategory(5, "穿越架空", R.drawable.ff_004));
                categories.add(new WMCategory(5, "科幻竞技", R.drawable.ff_005));
                categories.add(new WMCategory(5, "人物传记", R.drawable.ff_006));
                categories.add(new WMCategory(5, "军事历史", R.drawable.ff_007));
                categories.add(new WMCategory(5, "鬼话悬疑", R.drawable.ff_008));
                categories.add(new WMCategory(5, "文学名著", R.drawable.ff_009));
                categories.add(new WMCategory(5, "耽美同人", R.drawable.ff_010));
                categories.add(new WMCategory(5, "官场商战", R.drawable.ff_011));
                categories.add(new WMCategory(5, "乡土风情", R.drawable.ff_012));
                break;
            case 7:
                // Site 7 reuses the d1d drawables from site 3 but pairs them differently: d1d_004
                // goes with 武侠修真 here while site 3 uses it for 都市生活, and d1d_013 sits out of
                // sequence at the fifth entry.
                categories.add(new WMCategory(7, "玄幻小说", "玄幻", R.drawable.d1d_001));
                categories.add(new WMCategory(7, "奇幻小说", "奇幻", R.drawable.d1d_002));
                categories.add(new WMCategory(7, "仙侠小说", "仙侠", R.drawable.d1d_003));
                categories.add(new WMCategory(7, "武侠修真", "武侠", R.drawable.d1d_004));
                categories.add(new WMCategory(7, "历史穿越", "历史", R.drawable.d1d_013));
                categories.add(new WMCategory(7, "家门言情", "言情", R.drawable.d1d_006));
                categories.add(new WMCategory(7, "都市生活", "都市", R.drawable.d1d_007));
                categories.add(new WMCategory(7, "军事历史", "军事", R.drawable.d1d_008));
                categories.add(new WMCategory(7, "竞技体育", "竞技", R.drawable.d1d_009));
                categories.add(new WMCategory(7, "游戏小说", "游戏", R.drawable.d1d_010));
                categories.add(new WMCategory(7, "灵异悬疑", "灵异", R.drawable.d1d_011));
                categories.add(new WMCategory(7, "科幻穿越", "科幻", R.drawable.d1d_012));
                categories.add(new WMCategory(7, "女生美文", "女性", R.drawable.d1d_005));
                categories.add(new WMCategory(7, "其它", "其他", R.drawable.d1d_018));
                break;
            case 9:
                // The drawables jump from jj_006 to jj_008, so this list does not use jj_007.
                categories.add(new WMCategory(9, "穿越小说", R.drawable.jj_001));
                categories.add(new WMCategory(9, "重生小说", R.drawable.jj_002));
                categories.add(new WMCategory(9, "历史架空", R.drawable.jj_003));
                categories.add(new WMCategory(9, "总裁豪门", R.drawable.jj_004));
                categories.add(new WMCategory(9, "言情小说", R.drawable.jj_005));
                categories.add(new WMCategory(9, "武侠仙侠", R.drawable.jj_006));
                categories.add(new WMCategory(9, "网游小说", R.drawable.jj_008));
                categories.add(new WMCategory(9, "耽美小说", R.drawable.jj_009));
                categories.add(new WMCategory(9, "玄幻小说", R.drawable.jj_010));
                categories.add(new WMCategory(9, "都市娱乐", R.drawable.jj_011));
                categories.add(new WMCategory(9, "历史军事", R.drawable.jj_012));
                categories.add(new WMCategory(9, "惊悚悬疑", R.drawable.jj_013));
                break;
            // Reached for site ids with no table here, including 6, which
            // getCategoryNameByCategoryId does handle; the caller gets an empty list.
            default:
                break;
        }
        return categories;
    }

    /**
     * Builds the ranking sections for a site; each WMSite pairs a background drawable, a title and
     * a srcType. Only two section shapes occur, srcType 9 with rank_bg_001 and srcType 4 with
     * rank_bg_004, and each known site gets one or both of them. The srcType values 9 and 4 are
     * also site ids that the other two methods have tables for. Unknown site ids return an empty
     * list.
     */
    public static List<WMSite> getSiteInfo(int siteId) {
        List<WMSite> sites = new ArrayList<>();
        switch (siteId) {
            // Sites 3 and 7 get both sections, srcType 9 first and srcType 4 second. The braces
            // scope wmSite and wmSite2 so that each case can reuse those names.
            case 3: {
                WMSite wmSite = new WMSite();
                wmSite.coverId = R.drawable.rank_bg_001;
                wmSite.name = "言情馆";
                wmSite.srcType = 9;
                sites.add(wmSite);
                WMSite wmSite2 = new WMSite();
                wmSite2.coverId = R.drawable.rank_bg_004;
                wmSite2.name = "爽文馆";
                wmSite2.srcType = 4;
                sites.add(wmSite2);
            }
            break;
            // Sites 4 and 5 get only the srcType 9 section.
            case 4: {
                WMSite wmSite = new WMSite();
                wmSite.coverId = R.drawable.rank_bg_001;
                wmSite.name = "言情馆";
                wmSite.srcType = 9;
                sites.add(wmSite);
            }
            break;
            case 5: {
                WMSite wmSite = new WMSite();
                wmSite.coverId = R.drawable.rank_bg_001;
                wmSite.name = "言情馆";
                wmSite.srcType = 9;
                sites.add(wmSite);
            }
            break;
            case 7: {
                WMSite wmSite = new WMSite();
                wmSite.coverId = R.drawable.rank_bg_001;
                wmSite.name = "言情馆";
                wmSite.srcType = 9;
                sites.add(wmSite);
                WMSite wmSite2 = new WMSite();
                wmSite2.coverId = R.drawable.rank_bg_004;
                wmSite2.name = "爽文馆";
                wmSite2.srcType = 4;
                sites.add(wmSite2);
            }
            break;
            // Site 9 gets only the srcType 4 section, the reverse of sites 4 and 5.
            case 9: {
                WMSite wmSite = new WMSite();
                wmSite.coverId = R.drawable.rank_bg_004;
                wmSite.name = "爽文馆";
                wmSite.srcType = 4;
                sites.add(wmSite);
            }
            break;
            default:
                break;
        }
        return sites;
    }

    /**
     * Maps a numeric category id to its display name for one site, with a separate switch per
     * site. The starting value doubles as the fallback: it is returned when siteId is not 3, 4, 5,
     * 6, 7 or 9, or when cateId is outside that site's range. For example, (9, 6) gives 游戏同人,
     * while (4, 11) and (8, 0) both give the fallback. The ids here form their own table: site 9
     * has 13 ids here but 12 entries from getCategoryId, so cateId is not an index into that list.
     */
    public static String getCategoryNameByCategoryId(int siteId, int cateId) {
        String cateName = "都市言情";
        // Site 9 accepts cateId 0 through 12.
        if (siteId == 9) {
            switch (cateId) {
                case 0:
                    cateName = "穿越言情";
                    break;
                case 1:
                    cateName = "转世重生";
                    break;
                case 2:
                    cateName = "历史架空";
                    break;
                case 3:
                    cateName = "总裁豪门";
                    break;
                case 4:
                    cateName = "言情小说";
                    break;
                case 5:
                    cateName = "武侠仙侠";
                    break;
                case 6:
                    cateName = "游戏同人";
                    break;
                case 7:
                    cateName = "网游小说";
                    break;
                case 8:
                    cateName = "耽美小说";
                    break;
                case 9:
                    cateName = "玄幻小说";
                    break;
                case 10:
                    cateName = "历史军事";
                    break;
                case 11:
                    cateName = "惊悚悬疑";
                    break;
                case 12:
                    cateName = "都市娱乐";
                    break;
            }
        } else if (siteId == 4) {
            // Site 4 accepts 0 through 10. Its cateId 0 yields the same text as the fallback, so a
            // caller cannot tell a valid 0 from an unknown id by the result alone.
            switch (cateId) {
                case 0:
                    cateName = "都市言情";
                    break;
                case 1:
                    cateName = "耽美同人";
                    break;
                case 2:
                    cateName = "武侠修真";
                    break;
                case 3:
                    cateName = "玄幻奇幻";
                    break;
                case 4:
                    cateName = "穿越架空";
                    break;
                case 5:
                    cateName = "鬼话悬疑";
                    break;
                case 6:
                    cateName = "军事历史";
                    break;
                case 7:
                    cateName = "文学名著";
                    break;
                case 8:
                    cateName = "人物传记";
                    break;
                case 9:
                    cateName = "官场商战";
                    break;
                case 10:
                    cateName = "风情故事";
                    break;
            }
        } else if (siteId == 5) {
            // Site 5 also uses 0 through 10 and repeats the fallback text at 0, but its order
            // differs from site 4 from cateId 1 on.
            switch (cateId) {
                case 0:
                    cateName = "都市言情";
                    break;
                case 1:
                    cateName = "武侠修真";
                    break;
                case 2:
                    cateName = "穿越架空";
                    break;
                case 3:
                    cateName = "科幻竞技";
                    break;
                case 4:
                    cateName = "军事历史";
                    break;
                case 5:
                    cateName = "鬼话悬疑";
                    break;
                case 6:
                    cateName = "文学名著";
                    break;
                case 7:
                    cateName = "人物传记";
                    break;
                case 8:
                    cateName = "耽美同人";
                    break;
                case 9:
                    cateName = "官场商战";
                    break;
                case 10:
                    cateName = "风情故事";
                    break;
            }
        } else if (siteId == 3) {
            // Site 3 accepts 0 through 17, eighteen ids.
            switch (cateId) {
                case 0:
                    cateName = "玄幻修真";
                    break;
                case 1:
                    cateName = "奇幻异世";
                    break;
                case 2:
                    cateName = "修真小说";
                    break;
                case 3:
                    cateName = "都市生活";
                    break;
                case 4:
                    cateName = "言情小说";
                    break;
                case 5:
                    cateName = "历史小说";
                    break;
                case 6:
                    cateName = "同人小说";
                    break;
                case 7:
                    cateName = "武侠小说";
                    break;
                case 8:
                    cateName = "科幻小说";
                    break;
                case 9:
                    cateName = "游戏小说";
                    break;
                case 10:
                    cateName = "军事小说";
                    break;
                case 11:
                    cateName = "竞技小说";
                    break;
                case 12:
                    cateName = "灵异恐怖";
                    break;
                case 13:
                    cateName = "商战小说";
                    break;
                case 14:
                    cateName = "青春校园";
                    break;
                case 15:
                    cateName = "官场小说";
                    break;
                case 16:
                    cateName = "职场小说";
                    break;
                case 17:
                    cateName = "其他小说";
                    break;
            }
        } else if (siteId == 7) {
            // Site 7 accepts 0 through 13.
            switch (cateId) {
                case 0:
                    cateName = "玄幻小说";
                    break;
                case 1:
                    cateName = "奇幻小说";
                    break;
                case 2:
                    cateName = "仙侠小说";
                    break;
                case 3:
                    cateName = "武侠小说";
                    break;
                case 4:
                    cateName = "历史架空";
                    break;
                case 5:
                    cateName = "经典言情";
                    break;
                case 6:
                    cateName = "都市生活";
                    break;
                case 7:
                    cateName = "军事历史";
                    break;
                case 8:
                    cateName = "竞技小说";
                    break;
                case 9:
                    cateName = "游戏同人";
                    break;
                case 10:
                    cateName = "灵异恐怖";
                    break;
                case 11:
                    cateName = "科幻小说";
                    break;
                case 12:
                    cateName = "女性文学";
                    break;
                case 13:
                    cateName = "其他小说";
                    break;
            }
        } else if (siteId == 6) {
            // Site 6 accepts 0 through 13; it has a name table here but no category list or
            // ranking sections in the other two methods.
            switch (cateId) {
                case 0:
                    cateName = "玄幻小说";
                    break;
                case 1:
                    cateName = "奇幻小说";
                    break;
                case 2:
                    cateName = "修真小说";
                    break;
                case 3:
                    cateName = "都市小说";
                    break;
                case 4:
                    cateName = "言情小说";
                    break;
                case 5:
                    cateName = "历史小说";
                    break;
                case 6:
                    cateName = "同人小说";
                    break;
                case 7:
                    cateName = "武侠小说";
                    break;
                case 8:
                    cateName = "科幻小说";
                    break;
                case 9:
                    cateName = "游戏小说";
                    break;
                case 10:
                    cateName = "军事小说";
                    break;
                case 11:
                    cateName = "竞技小说";
                    break;
                case 12:
                    cateName = "灵异小说";
                    break;
                case 13:
                    cateName = "其他小说";
                    break;
            }
        }

        // Negative cateIds match no case, so they also return the fallback.
        return cateName;
    }

}
