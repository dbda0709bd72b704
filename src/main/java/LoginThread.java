/**
 * Checks a name and password against the score server on its own thread and, if they are accepted,
 * uploads the selected row's score. It sends a "valid" request built from HighScoreTable.xorChain
 * and toHex and compares the reply with okPrefix. Status is negative when no reply came, zero on
 * success and positive on refusal. The table state moves from CHECKING to SENDING and ends in
 * SHOW, REFUSED or SERVICE_ERROR.
 */
final class LoginThread extends Thread {
    private final HighScoreTable table;

    LoginThread(HighScoreTable owner) {
        this.table = owner;
    }

    public final void run() {
        this.table.setState(HighScoreTable.CHECKING);
        String nameCopy = this.table.nameText.toString();
        String passwordCopy = this.table.passwordText.toString();
        String url = new StringBuffer().append(this.table.scoreUrl).append(HighScoreTable.toHex(HighScoreTable.xorChain(new StringBuffer().append("valid,").append(nameCopy).append(",").append(passwordCopy).toString().toCharArray()))).toString();
        String response = HighScoreTable.httpGet(url, false);
        // The reply must equal okPrefix exactly; a reply that only starts with it counts as a
        // refusal.
        int status = response == null ? -1 : (response.equals(this.table.okPrefix) ? 0 : 1);
        if (status == 0) {
            this.table.setState(HighScoreTable.SENDING);
            this.table.names[this.table.tableIndex][this.table.selectedRow] = this.table.nameText.toString();
            this.table.passwords[this.table.tableIndex][this.table.selectedRow] = this.table.passwordText.toString();
            status = this.table.uploadScore(this.table.selectedRow);
            if (status == 0) {
                this.table.slotEditable[this.table.tableIndex][this.table.selectedRow] = true;
            }
            // Runs whether or not the upload succeeded, so the stored credentials are kept either
            // way.
            this.table.saveScores();
            if (status == 0) {
                this.table.setState(HighScoreTable.SHOW);
            }
        }
        if (status > 0) {
            this.table.setState(HighScoreTable.REFUSED);
        } else if (status < 0) {
            this.table.setState(HighScoreTable.SERVICE_ERROR);
        }
    }
}
