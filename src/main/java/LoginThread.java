final class LoginThread extends Thread {
    private final HighScoreTable session;

    LoginThread(HighScoreTable owner) {
        this.session = owner;
    }

    public final void run() {
        this.session.setState(3);
        String nameCopy = this.session.nameText.toString();
        String scoreCopy = this.session.scoreText.toString();
        String url = new StringBuffer().append(this.session.scoreUrl).append(HighScoreTable.toHex(HighScoreTable.xorChain(new StringBuffer().append("valid,").append(nameCopy).append(",").append(scoreCopy).toString().toCharArray()))).toString();
        String response = HighScoreTable.httpGet(url, false);
        int status = response == null ? -1 : (response.toString().equals(this.session.okPrefix) ? 0 : 1);
        if (status == 0) {
            this.session.setState(5);
            this.session.names[this.session.tableIndex][this.session.selectedRow] = this.session.nameText.toString();
            this.session.tags[this.session.tableIndex][this.session.selectedRow] = this.session.scoreText.toString();
            status = this.session.uploadScore(this.session.selectedRow);
            if (status == 0) {
                this.session.slotEditable[this.session.tableIndex][this.session.selectedRow] = true;
            }
            this.session.saveScores();
            if (status == 0) {
                this.session.setState(2);
            }
        }
        if (status > 0) {
            this.session.setState(7);
        } else if (status < 0) {
            this.session.setState(6);
        }
    }
}
