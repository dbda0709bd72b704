import java.util.Vector;

final class SyncThread extends Thread {
    private final HighScoreTable session;

    SyncThread(HighScoreTable owner) {
        this.session = owner;
    }

    public final void run() {
        String url = new StringBuffer().append(this.session.scoreUrl).append(HighScoreTable.toHex(HighScoreTable.xorChain(new StringBuffer().append("synchronize,,,").append(this.session.getGameKey()).toString().toCharArray()))).toString();
        String response = HighScoreTable.httpGet(url, true);
        if (response != null && response.startsWith(this.session.okPrefix)) {
            Vector tokens = HighScoreTable.splitString(response.substring(this.session.okPrefix.length()), '|');
            if (tokens.size() != 0) {
                int limit = 9 - this.session.countFilledSlots();
                while (tokens.size() > limit) {
                    tokens.removeElementAt(tokens.size() - 1);
                }
                for (int k = 0; k < tokens.size(); ++k) {
                    Vector fields = HighScoreTable.splitString((String) tokens.elementAt(k), ',');
                    int playerId = Integer.parseInt((String) fields.elementAt(0));
                    String playerName = (String) fields.elementAt(1);
                    int playerScore = Integer.parseInt((String) fields.elementAt(2));
                    int index = this.session.indexOfServerScore(playerId);
                    if (index == -1) {
                        this.session.insertEntry(playerId, playerName, "", playerScore, false, true);
                    }
                }
                String prefix = this.session.scoreUrl;
                String query = "getpos";
                Vector pending = new Vector();
                int idx = 8;
                while (idx >= 0) {
                    if (this.session.rankNumbers[this.session.tableIndex][idx] == -1 && this.session.serverScores[this.session.tableIndex][idx] != -1) {
                        query = query.concat(new StringBuffer().append(",").append(this.session.serverScores[this.session.tableIndex][idx]).toString());
                        pending.addElement(new Integer(idx));
                    }
                    --idx;
                }
                String rankResponse = HighScoreTable.httpGet(new StringBuffer().append(prefix).append(HighScoreTable.toHex(HighScoreTable.xorChain(query.toCharArray()))).toString(), true);
                if (rankResponse != null && rankResponse.startsWith(this.session.okPrefix)) {
                    Vector ranks = HighScoreTable.splitString(rankResponse.substring(this.session.okPrefix.length()), ',');
                    for (int m = 0; m < ranks.size(); ++m) {
                        if (m < pending.size()) {
                            int rank = Integer.parseInt((String) ranks.elementAt(m));
                            if (rank > 0) {
                                this.session.rankNumbers[this.session.tableIndex][((Integer) pending.elementAt(m)).intValue()] = rank;
                            }
                        }
                    }
                }
            }
        }
        this.session.saveScores();
        this.session.setState(2);
    }
}
