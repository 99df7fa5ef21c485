/*
 * Each test seeds the server with a host account and past live shows that viewers paid points
 * into, then logs in through the personal page and opens the revenue report. It then checks what
 * one of the report's rows shows or opens. revenue() is the common entry and waits until the
 * report list has rows, so every later rows() call reads loaded data. tap() and openRow() find a
 * row by its exact joined text and tap it through PersonalTest, and openRow() then builds the
 * screen that the tap started.
 */
package com.tordavan.angellive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.tordavan.angellive.settings.TroubleShootingActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Revenue and analysis for hosts, from the personal page's income. */
public class RevenueTest extends AppTest {

    /** The host's revenue report, opened from the personal page's income, once its rows are in. */
    private static RevenueActivity revenue(String loginId, String password) {
        MainActivity main = PersonalTest.personalPage(loginId, password);
        RevenueActivity a = (RevenueActivity) PersonalTest.open(main, R.id.income);
        // The report loads asynchronously; returning before the first row arrives would make
        // rows() see an empty list and tap() fail its index check.
        waitUntil("the report", () -> rows(a).size() > 0);
        return a;
    }

    /** The texts of each row of a list, one string per row. */
    private static List<String> rows(Activity a) {
        ListView list = a.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        // Each row is built fresh from the adapter with no recycled view, so rows scrolled off
        // screen are read too; the texts of one row are joined with single spaces, which is why
        // assertions match strings like "今日點數 30".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return out;
    }

    /** Taps the report's row with this title and follows the screen it opens, if any. */
    private static void tap(RevenueActivity a, String title) {
        // indexOf needs the whole joined text of a row to equal the title, so a row showing
        // anything besides its title is not found and the assertion fails with the list of rows as
        // its message.
        int i = rows(a).indexOf(title);
        assertTrue(title + " in " + rows(a), i >= 0);
        PersonalTest.tapRow(a, R.id.listView, i);
    }

    /**
     * Returns the activity built from the screen the tap started; a tap that starts nothing leaves
     * nextStarted() with nothing to follow.
     */
    private static Activity openRow(RevenueActivity a, String title) {
        tap(a, title);
        return follow(nextStarted()).get();
    }

    /**
     * Static so the count survives JUnit's new instance per test, giving each call a login id not
     * used before in this run, such as mfan1 then mfan2.
     */
    private static int fans;

    /** A new viewer with points to give. */
    private static String fan() {
        String loginId = "mfan" + (++fans);
        // Viewers are created with false here, while every host in these tests is created with
        // true.
        server.createUser(loginId, "fan12345", false);
        server.givePoints(loginId, 1000);
        return loginId;
    }

    // ---- revenue report ----

    @Test
    public void revenueReportShowsTodayThisAndLastMonth() {
        server.createUser("m1host", "pass12", true);
        server.pastLive("m1host", 30, 0, fan(), "2", 3);   // 30 points, half an hour, today
        RevenueActivity a = revenue("m1host", "pass12");
        List<String> rows = rows(a);
        assertTrue(rows.toString(), rows.contains("今日點數 30") && rows.contains("今日時數 0.50"));
        assertTrue(rows.toString(), rows.contains("本月累積點數 30") && rows.contains("上月累積點數 0"));

        // The toggle adds one block per day of this month, newest first.
        tap(a, "每日收入");
        List<String> daily = rows(a);
        // Each day of the month so far adds three rows; on the 10th the list grows by 30.
        assertEquals(rows.size() + 3 * java.time.LocalDate.now().getDayOfMonth(), daily.size());
        // Days run newest first, so the second row after the toggle lies in today's block, which
        // carries today's 30 points.
        assertEquals("今日點數 30", daily.get(rows.indexOf("每日收入") + 2));
        tap(a, "每日收入");
        // A second tap removes the daily blocks and leaves exactly the rows first shown.
        assertEquals(rows, rows(a));

        a.findViewById(R.id.btnSupport).performClick();
        assertEquals(TroubleShootingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- gift income ----

    @Test
    public void presentsListsTheGiftsReceived() {
        server.createUser("m2host", "pass12", true);
        String fan = fan();
        server.pastLive("m2host", 10, 0, fan, "2", 2);
        Activity a = openRow(revenue("m2host", "pass12"), "禮物紀錄");
        assertTrue(a instanceof PresentsListActivity);
        waitUntil("the gifts", () -> rows(a).size() == 1);
        String row = rows(a).get(0);
        assertTrue(row, row.contains(server.nickname(fan)) && row.contains("玫瑰") && row.contains("20"));
    }

    // ---- revenue transfer ----

    @Test
    public void transferShowsTheHostShareOfThisMonth() {
        server.createUser("m3host", "pass12", true);
        server.pastLive("m3host", 10, 0, fan(), "2", 3);   // 30 points at 1.00 NTD, half to the host
        Activity a = openRow(revenue("m3host", "pass12"), "分潤轉出");
        assertTrue(a instanceof RevenueTransformActivity);
        // Worked: 30 points at 1.00 NTD is 30 NTD, and half of it is the 15 asserted, printed with
        // four decimals.
        waitUntil("the amount", () -> screenText(a).contains("15.0000 NTD"));
    }

    // ---- monthly share ----

    @Test
    public void monthlyShareListsTwelveMonths() {
        server.createUser("m4host", "pass12", true);
        server.pastLive("m4host", 10, 0, fan(), "2", 4);
        Activity a = openRow(revenue("m4host", "pass12"), "每月收入");
        assertTrue(a instanceof RevenueMonthActivity);
        waitUntil("the months", () -> rows(a).size() == 12);
        assertTrue(screenText(a), screenText(a).contains("00040 NTD"));
    }

    // ---- settlement records ----

    @Test
    public void settlementRecordsListOnlyPastMonths() {
        server.createUser("m5host", "pass12", true);
        int day = java.time.LocalDate.now().getDayOfMonth();
        // The third argument counts days back: on the 5th, 6 days back is the second-to-last day
        // of last month, so this show falls in a past month whatever today's date.
        server.pastLive("m5host", 10, day + 1, fan(), "2", 2);   // last month: settled
        server.pastLive("m5host", 10, 0, fan(), "2", 5);         // this month: not yet settled
        Activity a = openRow(revenue("m5host", "pass12"), "收入紀錄");
        assertTrue(a instanceof RevenueRecordsActivity);
        // The show from this month is left out, so exactly one record is expected.
        waitUntil("the records", () -> rows(a).size() == 1);
        assertTrue(rows(a).toString(), rows(a).get(0).endsWith("已出帳 10.0"));
    }

    // ---- data analysis ----

    @Test
    public void dataAnalysisComparesWithThePeriodBefore() {
        server.createUser("m6host", "pass12", true);
        server.pastLive("m6host", 10, 40, fan(), "2", 1);   // 10 points 40 days ago
        server.pastLive("m6host", 10, 0, fan(), "2", 3);    // 30 points now
        Activity a = openRow(revenue("m6host", "pass12"), "數據分析");
        assertTrue(a instanceof DataAnalysisActivity);
        waitUntil("the week", () -> "增加100%".equals(PersonalTest.text(a.getWindow().getDecorView(), R.id.amount)));
        a.findViewById(R.id.month).performClick();
        // Month view: the 30 points now against the 10 of the show 40 days back is an increase of
        // 200%.
        assertEquals("增加200%", PersonalTest.text(a.getWindow().getDecorView(), R.id.amount));
    }

    @Test
    public void dataAnalysisShowsADecrease() {
        server.createUser("m6less", "pass12", true);
        server.pastLive("m6less", 10, 40, fan(), "2", 1);
        Activity a = openRow(revenue("m6less", "pass12"), "數據分析");
        a.findViewById(R.id.month).performClick();
        // Only the 40-day-old show exists, so the current period's 0 against the earlier 10 gives
        // a 100% decrease.
        waitUntil("the month", () -> "減少100%".equals(PersonalTest.text(a.getWindow().getDecorView(), R.id.amount)));
    }

    // ---- post analysis ----

    @Test
    public void postAnalysisListsMyPosts() {
        server.createUser("m7host", "pass12", true);
        server.postPhoto("m7host", "第一張");
        Activity a = openRow(revenue("m7host", "pass12"), "貼文分析");
        assertTrue(a instanceof PostAnalysisActivity);
        waitUntil("the posts", () -> rows(a).size() == 1);
    }

    // ---- live analysis ----

    @Test
    public void liveAnalysisListsMyShows() {
        server.createUser("m8host", "pass12", true);
        // 120 minutes show below as 2 hours, just as 30 showed as half an hour; the share 15.00
        // matches the transfer test's half of 30 points.
        server.pastLive("m8host", 120, 0, fan(), "2", 3);
        Activity a = openRow(revenue("m8host", "pass12"), "直播分析");
        assertTrue(a instanceof LiveAnalysisActivity);
        waitUntil("the shows", () -> rows(a).size() == 1);
        assertTrue(rows(a).toString(), rows(a).get(0).contains("m8host的直播間")
                && rows(a).get(0).contains("觀看 1 人　按讚 0　直播 2 小時　收益 15.00"));
    }
}
