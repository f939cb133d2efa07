/**
 * Texts and numbers of the game's SMS: the paid unlock message, the score message and the short
 * number both go to, with the cost shown to the player. Values come from GMidlet's manifest
 * properties.
 */
final class SmsSender {
    private static String playerName = "";

    static void setPlayerName(String name) {
        playerName = name;
    }

    static String getNumber() {
        return GMidlet.shortNumber;
    }

    static String getCost() {
        return GMidlet.paymentText;
    }

    static String getMessage() {
        return GMidlet.code;
    }

    /**
     * The score message: the game code, the player's name and the score.
     */
    String getText(int score) {
        return GMidlet.code + " " + playerName + " " + score;
    }
}
