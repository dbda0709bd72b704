/*
 * Brings the local high score table into line with the server using two requests. A "synchronize"
 * request keyed by getGameKey returns okPrefix followed by '|'-separated id,name,score records,
 * and ids not yet in the table are inserted while free slots remain. A "getpos" request then lists
 * the server ids of rows that have no rank, and the ranks that come back are stored in order. The
 * run always ends with saveScores and state SHOW, even when a request fails.
 */
import java.util.Vector;

final class SyncThread extends Thread {
    private final HighScoreTable table;

    SyncThread(HighScoreTable owner) {
        this.table = owner;
    }

    public final void run() {
        String url = new StringBuffer().append(this.table.scoreUrl).append(HighScoreTable.toHex(HighScoreTable.xorChain(new StringBuffer().append("synchronize,,,").append(this.table.getGameKey()).toString().toCharArray()))).toString();
        String response = HighScoreTable.httpGet(url, true);
        // A missing reply or a missing prefix skips both the merge and the rank request.
        if (response != null && response.startsWith(this.table.okPrefix)) {
            Vector tokens = HighScoreTable.splitString(response.substring(this.table.okPrefix.length()), '|');
            if (tokens.size() != 0) {
                // Records beyond the number of free slots are dropped from the end. For example,
                // if HIGH_SCORE_CNT were 10 with 7 slots filled, only the first 3 records would be
                // kept.
                int limit = HighScoreTable.HIGH_SCORE_CNT - this.table.countFilledSlots();
                while (tokens.size() > limit) {
                    tokens.removeElementAt(tokens.size() - 1);
                }
                for (int k = 0; k < tokens.size(); ++k) {
                    Vector fields = HighScoreTable.splitString((String) tokens.elementAt(k), ',');
                    // A non-numeric id or score throws NumberFormatException out of run, so
                    // saveScores and setState are not reached.
                    int playerId = Integer.parseInt((String) fields.elementAt(0));
                    String playerName = (String) fields.elementAt(1);
                    int playerScore = Integer.parseInt((String) fields.elementAt(2));
                    int index = this.table.indexOfServerId(playerId);
                    // Ids already in the table are skipped, so a record is never inserted twice.
                    // New rows get an empty password.
                    if (index == -1) {
                        this.table.insertEntry(playerId, playerName, "", playerScore, false, true);
                    }
                }
                String prefix = this.table.scoreUrl;
                String query = "getpos";
                Vector pending = new Vector();
                // Rows are scanned from the last down. pending holds row indexes in the same order
                // as the ids added to the query, so the m-th rank in the reply belongs to pending
                // m. For example, unranked rows 9 and 4 with ids 55 and 12 give "getpos,55,12",
                // and a reply of "3,8" sets row 9 to rank 3 and row 4 to rank 8.
                int idx = HighScoreTable.HIGH_SCORE_CNT - 1;
                while (idx >= 0) {
                    if (this.table.rankNumbers[this.table.tableIndex][idx] == -1 && this.table.serverIds[this.table.tableIndex][idx] != -1) {
                        query = query.concat(new StringBuffer().append(",").append(this.table.serverIds[this.table.tableIndex][idx]).toString());
                        pending.addElement(new Integer(idx));
                    }
                    --idx;
                }
                // Sent even when no row is pending, in which case the query is just "getpos".
                String rankResponse = HighScoreTable.httpGet(new StringBuffer().append(prefix).append(HighScoreTable.toHex(HighScoreTable.xorChain(query.toCharArray()))).toString(), true);
                if (rankResponse != null && rankResponse.startsWith(this.table.okPrefix)) {
                    Vector ranks = HighScoreTable.splitString(rankResponse.substring(this.table.okPrefix.length()), ',');
                    for (int m = 0; m < ranks.size(); ++m) {
                        // Ranks beyond the pending rows are ignored, and ranks of zero or below
                        // leave the row's rank at -1.
                        if (m < pending.size()) {
                            int rank = Integer.parseInt((String) ranks.elementAt(m));
                            if (rank > 0) {
                                this.table.rankNumbers[this.table.tableIndex][((Integer) pending.elementAt(m)).intValue()] = rank;
                            }
                        }
                    }
                }
            }
        }
        this.table.saveScores();
        this.table.setState(HighScoreTable.SHOW);
    }
}
