/*
 * Runs a game of Durak on a 240 by 320 canvas as a state machine. Each handleInput call either
 * advances the card animations or, once every card is still, runs one step of the handler chosen
 * by state, with subState ordering the steps inside it. All 36 Card objects live in cards and move
 * between the deck, the two table rows, the discard pile and one hand per seat, and paint draws
 * them from those same containers. Seat 0 takes key and pointer input while the other seats play
 * automatically. save writes every field in a fixed order and load, called from the stream
 * constructor, reads them back in that order, so the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Seat 0 is played through handleAttack, handleDefense and the seat-0 branch of handleThrowIn,
 * which select from hands[0]; other seats go through autoAttack, autoDefend and the other throw-in
 * branch. Each seat's screen position and direction come from the four-entry tables in playerX,
 * playerY, playerDirX and playerDirY.
 */
final class DurakGame {

    /* game modes */
    private static final int MODE_SIMPLE = 0;
    /**
     * Only these two values are compared: MODE_SIMPLE limits a bout in canPlayCard and
     * canFinishRound, and MODE_TRANSFERABLE enables canTransfer and the transfer branches. A mode
     * with any other value gets neither the simple-mode limits nor transfers.
     */
    private static final int MODE_TRANSFERABLE = 2;

    /**
     * One generator shared by every instance; it picks the deal opening, the dealt cards, the
     * trump card and the shuffle moves.
     */
    public static Random random = new Random();

    /**
     * The host is only used for saveGame, which is called at the end of every deal.
     */
    GameScreen host = null;

    // game states
    private static final int STATE_DEAL = 0;
    /**
     * handleInput dispatches on these. A game runs DEAL, then attack, defend and THROW_IN steps
     * until FINISH_ROUND collects the table; FINISH_ROUND either starts the next attack or, when
     * fewer than two hands hold cards, moves to GAME_FINISHED, whose last step resets and returns
     * to DEAL.
     */
    private static final int STATE_COMPUTER_ATTACK = 1;
    private static final int STATE_HUMAN_ATTACK = 2;
    private static final int STATE_COMPUTER_DEFEND = 3;
    private static final int STATE_HUMAN_DEFEND = 4;
    private static final int STATE_THROW_IN = 5;
    private static final int STATE_FINISH_ROUND = 6;
    private static final int STATE_GAME_FINISHED = 7;

    // game configuration
    int playerCount = 2; // the number of players
    int mode = MODE_SIMPLE; // simple
    // current player
    int currentPlayer = 0; // attacker
    /**
     * Seat that defends the current bout; deal and finishRound recompute it from currentPlayer,
     * and a transfer moves it to the next seat still holding cards.
     */
    int nextPlayer = (currentPlayer + 1); // defender
    // move status
    boolean roundEnding = false;
    /**
     * Seat whose turn it is to throw in while state is STATE_THROW_IN; advanceTurn walks it round
     * the table, and the simple-mode check in canPlayCard compares it with currentPlayer.
     */
    int activePlayer = -1;
    /**
     * Seat that lost the last finished game, or -1 before the first one; reset leaves it
     * untouched, so the next deal makes the seat before it the attacker.
     */
    int loser = -1;
    /**
     * Counts bouts collected by finishRound; while it is 0, findCardOfRank finds nothing, so a
     * computer defender cannot transfer in the first bout of a game.
     */
    int turnsPlayed = 0;
    /**
     * Every Card is created with its own index as value, and save and load store cards by that
     * value, so cards[v].value == v must hold; the deck, table, discard and hands only hold
     * references into this array.
     */
    Card[] cards = new Card[36];
    /**
     * Cards not yet dealt. After dealing, the trump card is its last element, and refills in
     * finishRound take from the first.
     */
    Vector deck = new Vector(36);
    /**
     * table[0] holds the attacking cards in slot order and table[1] their covers, where table[1]
     * index i beats table[0] index i; the size difference is the number of attacks still
     * uncovered.
     */
    Vector[] table = {new Vector(6), new Vector(6)};
    /**
     * Beaten cards, and during a deal the holding pile for all 36 cards before deal swaps it with
     * deck.
     */
    Vector discard = new Vector(36);
    /**
     * One Vector per seat, sized by playerCount in the constructor or in load.
     */
    Vector[] hands = null;
    // value of the trump card; modulo 4 it gives the trump suit
    int trumpValue = -1;
    /**
     * Caps the attacking cards in one bout and sizes the slot arrays, one slot per attack.
     */
    private static final int CARDS_IN_ROUND_MAX = 6;
    static final int STARTING_HAND_SIZE = 6;
    /**
     * Table slot positions from layoutSlots, filled row by row as a 3 by 2 grid; an attack goes to
     * slot table[0].size() and its cover to the same slot shifted a quarter card width right and
     * an eighth of its height down.
     */
    int[] slotX = new int[CARDS_IN_ROUND_MAX];
    int[] slotY = new int[CARDS_IN_ROUND_MAX];
    /**
     * Card currently raised in hands[0]: selecting sets imageIndex 1 and lifts it by half a card
     * height, and the handlers set imageIndex -1 and offset 0 before dropping or playing it.
     */
    Card activeCard = null; // selected card in the player's hand

    // card related
    public static Image cardBackImage;
    public static Image cardBackSelectedImage;
    public static Image selectorImage;

    /* score related */
    private static final int MINORPLAYERPOINT = 10;
    /**
     * When a bout is beaten the defender gets 10 × (rankIndex + 1) for each attacking card plus
     * 100 if it is a trump, so a trump with rankIndex 3 is worth 40 + 100 = 140; at game end the
     * loser gets 100 and every other seat 1000.
     */
    private static final int ROUNDWINPOINT = 100;
    private static final int OVERALLPOINT = 1000;
    /**
     * One running total per seat, drawn through scoreLabels, whose text updateScores refreshes
     * after each change.
     */
    int[] scores = null;
    BitmapFont[] scoreLabels = null;
    BitmapFont finishedLabel = null;
    BitmapFont upHint = null;
    BitmapFont downHint = null;

    /**
     * Static, so it is shared by every game instance. The save-game constructor sets it from
     * MainCanvas.tutorialsLeft.
     */
    static int tutorialActive = 1;

    /**
     * subState orders the steps inside a state; handlers advance it one step per call, and
     * handleGameEnd also uses 21, 22 and 100.
     */
    int state = STATE_DEAL, subState = 0;

    /**
     * Reads fields in the exact order save writes them. Scores are read for playerCount seats, and
     * every container element is read as a card value and resolved through cards, so the Card
     * objects must be read first.
     */
    private void load(DataInputStream is) throws IOException {
        this.mode = is.readInt();
        this.playerCount = is.readInt();
        this.state = is.readInt();
        this.subState = is.readInt();
        this.scores = new int[playerCount];
        for (int i = 0 ; i < scores.length ; i++)
            this.scores[i] = is.readInt();
        this.currentPlayer = is.readInt();
        this.nextPlayer = is.readInt();
        this.roundEnding = is.readBoolean();
        this.activePlayer = is.readInt();
        this.loser = is.readInt();
        this.turnsPlayed = is.readInt();
        this.trumpValue = is.readInt();
        // Each Card restores its own fields from the stream and is given its index as value.
        for (int i = 0 ; i < cards.length ; i++) {
            this.cards[i] = new Card(is, i);
        }

        // -1 stands for no selected card.
        int i = is.readInt();
        this.activeCard = i >= 0 ? cards[i] : null;
        // A count of -1, which save writes for a null deck, reads as no cards because the loop
        // body does not run.
        i = is.readInt();
        for (int j = 0 ; j < i ; j++) {
            this.deck.addElement(cards[is.readInt()]);
        }
        // Both table rows, attacks then covers, each as a count followed by card values.
        for (i = 0 ; i < 2 ; i++) {
            int n = is.readInt();
            for (int j = 0 ; j < n ; j++) {
                this.table[i].addElement(cards[is.readInt()]);
            }
        }
        i = is.readInt();
        for (int j = 0 ; j < i ; j++) {
            this.discard.addElement(cards[is.readInt()]);
        }
        // Hands are rebuilt here rather than in the constructor, so their number follows the
        // stored playerCount.
        this.hands = new Vector[this.playerCount];
        for (i = 0 ; i < hands.length ; i++) {
            this.hands[i] = new Vector(CARDS_IN_ROUND_MAX);
            int n = is.readInt();
            for (int j = 0 ; j < n ; j++) {
                this.hands[i].addElement(cards[is.readInt()]);
            }
        }
        // upHint and downHint are not rebuilt here and stay null after loading.
        this.finishedLabel = new BitmapFont("\u0418\u0433\u0440\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430", 0);
        this.scoreLabels = new BitmapFont[scores.length];
        for (i = 0 ; i < this.playerCount ; i++) {
            this.scoreLabels[i] = new BitmapFont("" + scores[i], 1);
        }
        // Slot positions are not stored; they are recomputed from the card image size.
        layoutSlots();
        // A positive marker means a UTF string follows; save writes 1 and 2 as markers and -1 for
        // a missing message.
        i = is.readInt();
        String topMsg = null;
        if (i > 0)
            topMsg = is.readUTF();
        i = is.readInt();
        String bottomMsg = null;
        if (i > 0)
            bottomMsg = is.readUTF();
        // The string saved from MainCanvas.rightMessage is read into topMsg and passed second; the
        // one from leftMessage is passed first.
        MainCanvas.setMessages(bottomMsg, topMsg);
    }

    /**
     * Writes mode, playerCount, state, subState, the scores, the seat and bout fields, all 36
     * cards, the selected card, the deck, both table rows, the discard, each hand and then the two
     * MainCanvas messages. Scores are written without a count, so load relies on there being
     * playerCount of them.
     */
    final void save(DataOutputStream os) throws IOException {
        os.writeInt(this.mode);
        os.writeInt(this.playerCount);
        os.writeInt(this.state);
        os.writeInt(this.subState);
        for (int i = 0 ; i < this.scores.length ; i++)
            os.writeInt(this.scores[i]);
        os.writeInt(this.currentPlayer);
        os.writeInt(this.nextPlayer);
        os.writeBoolean(this.roundEnding);
        os.writeInt(this.activePlayer);
        os.writeInt(this.loser);
        os.writeInt(this.turnsPlayed);
        os.writeInt(this.trumpValue);
        for (int i = 0 ; i < this.cards.length ; i++) {
            this.cards[i].save(os);
        }
        // Cards in containers are written as values, which load turns back into references into
        // cards.
        if (this.activeCard == null)
            os.writeInt(-1);
        else
            os.writeInt(this.activeCard.value);
        if (this.deck == null)
            os.writeInt(-1);
        else {
            os.writeInt(deck.size());
            for (int i = 0 ; i < deck.size() ; i++)
                os.writeInt(((Card) deck.elementAt(i)).value);
        }
        for (int i = 0 ; i < 2 ; i++) {
            os.writeInt(this.table[i].size());
            for (int j = 0 ; j < this.table[i].size() ; j++) {
                os.writeInt(((Card) this.table[i].elementAt(j)).value);
            }
        }
        if (this.discard == null)
            os.writeInt(-1);
        else {
            os.writeInt(this.discard.size());
            for (int i = 0 ; i < this.discard.size() ; i++) {
                os.writeInt(((Card) this.discard.elementAt(i)).value);
            }
        }
        for (int i = 0 ; i < this.hands.length ; i++) {
            os.writeInt(this.hands[i].size());
            for (int j = 0 ; j < this.hands[i].size() ; j++)
                os.writeInt(((Card) this.hands[i].elementAt(j)).value);
        }
        // Each message is a marker int, followed by the string only when the message exists.
        if (MainCanvas.rightMessage != null) {
            os.writeInt(1);
            os.writeUTF(MainCanvas.rightMessage);
        } else
            os.writeInt(-1);
        if (MainCanvas.leftMessage != null) {
            os.writeInt(2);
            os.writeUTF(MainCanvas.leftMessage);
        } else
            os.writeInt(-1);
    }

    /**
     * Restores a saved game: the shared images are loaded, then load reads the full state. state
     * and subState come back as saved, so play resumes at the step that was current when save ran.
     */
    DurakGame(DataInputStream is, GameScreen host) throws IOException {
        tutorialActive = MainCanvas.tutorialsLeft;
        this.host = host;
        loadImages();
        Card.loadImages();
        load(is);
    }

    /**
     * Starts a fresh game: state stays STATE_DEAL with subState 0, so the first handleInput call
     * begins the deal.
     */
    DurakGame(GameScreen host, int playerCount, int mode) {
        this.host = host;
        this.mode = mode;
        /* setup players */
        this.playerCount = Math.max(2, playerCount);
        loadImages();
        Card.loadImages();
        for (int i = 0; i < cards.length; ++i)
            cards[i] = new Card(i, 120 - Card.getImageWidth() / 2, 160 - Card.getImageHeight() / 2);
        hands = new Vector[this.playerCount];
        for (int i = 0; i < hands.length; ++i) {
            hands[i] = new Vector(CARDS_IN_ROUND_MAX);
        }
        this.scores = new int[playerCount];
        this.scoreLabels = new BitmapFont[scores.length];
        for (int i = 0 ; i < playerCount ; i++) {
            this.scores[i] = 0;
            this.scoreLabels[i] = new BitmapFont("" + scores[i], 1);
        }
        // reset needs hands and scoreLabels to exist, so it runs after both are built.
        reset();
        layoutSlots();
        this.finishedLabel = new BitmapFont("\u0418\u0433\u0440\u0430 \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u0430", 0);
        upHint = new BitmapFont("\u0432\u0432\u0435\u0440\u0445 - \u0445\u043e\u0434", 1);
        downHint = new BitmapFont("\u0432\u043d\u0438\u0437 - \u043f\u0430\u0441", 1);
    }

    /**
     * The images are static, so each new game instance loads them again and replaces the shared
     * references.
     */
    private static void loadImages() {
        cardBackImage = MainCanvas.loadImage(29123, 350, 2);
        cardBackSelectedImage = MainCanvas.loadImage(29473, 432, 2);
        selectorImage = MainCanvas.loadImage(29905, 601, 2);
    }

    /**
     * Empties every container and zeroes the scores but keeps the Card objects, loser and the seat
     * fields; deal relies on all containers being empty so that each card is added exactly once.
     */
    private void reset() {
        deck.removeAllElements();
        discard.removeAllElements();
        for (int i = 0; i < hands.length; ++i)
            hands[i].removeAllElements();
        for (int i = 0; i < table.length; ++i)
            table[i].removeAllElements();
        for (int i = 0 ; i < playerCount ; i++) {
            this.scores[i] = 0;
            this.scoreLabels[i].setText("" + scores[i]);
        }
    }

    private void updateScores() {
        for (int i = 0 ; i < playerCount ; i++) {
            this.scoreLabels[i].setText("" + scores[i]);
        }
    }

    /**
     * Places six table slots as three columns by two rows around the screen centre, with gaps pX
     * and pY no smaller than a quarter width plus 2 and an eighth height plus 2. For a 40 by 60
     * card: pX = max(20, 12) = 20, pY = max(26, 9) = 26, x = 120 - 40 - 20 - 5 = 55 and y = 160 -
     * 30 - 13 - 10 = 107, giving columns 55, 115, 175 and rows 107, 193.
     */
    private void layoutSlots() {
        int pX = Math.max((240 - 3 * Card.getImageWidth() - Card.getImageWidth()) / 4, Card.getImageWidth() / 4 + 2);
        int pY = Math.max((320 - 2 * Card.getImageHeight() - 2 * Card.getImageHeight()) / 3, Card.getImageHeight() / 8 + 2);
        int x = 120 - Card.getImageWidth() - pX;
        int y = 160 - Card.getImageHeight() / 2 - pY / 2;
        // Pulls the grid up and left to leave room for covers, which sit a quarter width right and
        // an eighth height lower than their attack.
        x -= Card.getImageWidth() / 4 / 2;
        y -= Card.getImageHeight() / 8 / 2 + Card.getImageHeight() / 8;
        for (int row = 0 ; row < 2 ; row++)
            for (int col = 0 ; col < 3 ; col++) {
                slotX[col + row * 3] = x + col * (pX + Card.getImageWidth());
                slotY[col + row * 3] = y + row * (pY + Card.getImageHeight());
            }
    }

    // card back beside the defender, highlighted while the round is being taken
    private void drawDeck(Graphics g) {
        int player = this.nextPlayer;
        g.setClip(0, 0, 240, 320);
        // The card back sits half an image inward from the defender's seat point along that seat's
        // direction; for seat 0 it starts from the bottom edge, 320, rather than from playerY.
        int x = playerX(player) + playerDirX(player) * cardBackImage.getWidth() / 2;
        int y = player == 0 ? 320 : playerY(player);
        y += playerDirY(player) * cardBackImage.getHeight() / 2;
        if (roundEnding)
            g.drawImage(cardBackSelectedImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
        else
            g.drawImage(cardBackImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawTable(Graphics g) {
        g.setClip(0, 0, 240, 320);

        // subState 0 and 1 show scores, with the selector on the loser. 21 shows name entry. Any
        // other subState shows the text lines.
        switch (this.subState) {
            case 0:
            case 1:
                for (int p = 0 ; p < playerCount ; p++) {
                    int x = playerX(p);
                    int y = playerY(p);
                    if (p == loser) {
                        // The loser's seat shows the selector one pixel plus half its width, or
                        // its full height, inward from the seat point; other seats show their
                        // score two pixels plus half the text width, or a line height, inward.
                        x += playerDirX(p) * (1 + this.selectorImage.getWidth() / 2);
                        y += playerDirY(p) * (1 + this.selectorImage.getHeight());
                        g.drawImage(this.selectorImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        x += playerDirX(p) * (2 + this.scoreLabels[p].getTextWidth() / 2);
                        y += playerDirY(p) * (2 + this.scoreLabels[p].getLineHeight());
                        this.scoreLabels[p].drawText(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                this.finishedLabel.drawText(g, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 21:
                MainCanvas.instance.drawNameEntry(g);
                break;
            default:
                // The text lines fill the space between two line heights from the top and two from
                // the bottom.
                MainCanvas.drawTextLines(g, 120, 2 * BitmapFont.lineHeightFor(0), 320 - 2 * BitmapFont.lineHeightFor(0), Graphics.HCENTER);
                break;
        }
    }

    public final void paint(Graphics g) {
        try {
            //  hints
            if (this.tutorialActive > 0 && (this.state == STATE_HUMAN_ATTACK || this.state == STATE_HUMAN_DEFEND) && this.table[0].size() <= 1) {
                if (upHint != null)
                    upHint.drawText(g, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
                if (downHint != null)
                    downHint.drawText(g, 120, 160, Graphics.HCENTER | Graphics.TOP);
            }

            // The last deck element is the face-up trump; the first element is painted over it to
            // stand for the rest of the pile and gets a mark for the trump suit. An empty deck
            // leaves only the mark at the deck spot.
            if (!deck.isEmpty()) {
                Card c = (Card) deck.lastElement();
                c.paint(g);
                // deck display
                if (deck.size() > 1) {
                    c = (Card) deck.firstElement();
                    c.paint(g);
                    Card.drawSlot(g, c.x, c.y, trumpValue % 4);
                }
            } else {
                Card.drawSlot(g, cardOffsetX(), cardOffsetY(), trumpValue % 4);
            }
            // Later groups paint over earlier ones: table over deck, hands over table, then the
            // defender marker and the discard pile.
            for (int r = 0 ; r < table.length ; r++)
                for (int i = 0 ; i < table[r].size() ; i++) {
                    Card c = (Card) table[r].elementAt(i);
                    c.paint(g);
                }
            for (int p = 0 ; p < hands.length ; p++)
                for (int i = 0 ; i < hands[p].size() ; i++) {
                    Card c = (Card) hands[p].elementAt(i);
                    c.paint(g);
                }
            // The defender marker is skipped during the deal and on the result screen.
            if (state != STATE_DEAL && state != STATE_GAME_FINISHED)
                drawDeck(g);

            //  discard
            if (state != STATE_GAME_FINISHED || subState <= 2)
                for (int i = 0 ; i < discard.size() ; i++) {
                    Card c = (Card) discard.elementAt(i);
                    c.paint(g);
                }
            //  game result screen
            if (state == STATE_GAME_FINISHED)
                drawTable(g);
        }
        catch (Exception ex) {
            // Any exception thrown while painting is printed and the rest of that frame is
            // skipped.
            System.out.println("ERR: in Durak.draw() " + ex.getMessage());
        }
    }

    /**
     * While any card moves, the elapsed time goes only to the card animations. Game logic waits
     * until all cards are still.
     */
    public final void handleInput(int delta, int mask) {
        // while cards are moving only the animations are updated
        if (anyCardAnimating()) {
            // The whole delta goes to every card, moving or not, and no game step runs in this
            // call.
            for (int i = 0 ; i < cards.length ; i++)
                if (cards[i] != null)
                    cards[i].update(delta);
        } else {
            //  game steps
            switch (state) {
                // Only one step runs per call; because a step usually starts card moves, the
                // following step waits in the animation branch until they finish, which paces the
                // game.
                case STATE_DEAL:
                    deal();
                    break;
                case STATE_COMPUTER_ATTACK:
                    autoAttack();
                    break;
                case STATE_HUMAN_ATTACK:
                    handleAttack(delta, mask);
                    break;
                case STATE_COMPUTER_DEFEND:
                    autoDefend();
                    break;
                case STATE_THROW_IN:
                    handleThrowIn(delta, mask);
                    break;
                case STATE_HUMAN_DEFEND:
                    handleDefense(delta, mask);
                    break;
                case STATE_FINISH_ROUND:
                    finishRound();
                    break;
                case STATE_GAME_FINISHED:
                    handleGameEnd(delta, mask);
                    break;
            }
        }
    }

    /**
     * Deals a new game in six steps, one per call: fly all cards in, move them into the deck,
     * shuffle and deal six to each seat, pick the trump, sort and lay out the hands, then choose
     * the first attacker and save.
     */
    private void deal() {
        switch (subState) {
            case 0: {
                MainCanvas.setMessages(null, StringTable.strings[52]);
                // This local mode shadows the game mode field and only picks one of three fly-in
                // openings.
                int mode = Math.abs(random.nextInt()) % 3;
                int r = Math.max(240, 320);
                for (int i = 0 ; i < cards.length ; ++i) {
                    cards[i].turnDown();
                    cards[i].setHorizontal();
                    // Each card starts on a circle of radius 320 around the centre, at an angle
                    // proportional to its index; the cosine and sine results are multiplied by r
                    // and shifted right 16 bits.
                    cards[i].setPosition(120 + (FixedMath.cos(11438 * (i)) * r >> 16), 160 + (FixedMath.sin(11438 * (i)) * r >> 16));
                    // choose opening
                    switch (mode) {
                        // Delays: 200 × i sends the cards one at a time, 200 × (i % 9) in four
                        // waves of nine, and 200 × (i % 18) in two waves of eighteen.
                        case 0:
                            cards[i].moveTo(120, 160, 2000, 200 * i);
                            break;
                        case 1:
                            cards[i].moveTo(120, 160, 2000, 200 * (i % 9));
                            break;
                        case 2:
                            cards[i].moveTo(120, 160, 2000, 200 * (i % 18));
                            break;
                        default:
                            cards[i].moveTo(120, 160, 1500, 200 * (i % 9));
                            break;
                    }
                    // discard serves as the holding pile here; the next step swaps it into deck.
                    discard.addElement(cards[i]);
                }
                ++subState;
                break;
            }
            case 1: {
                // swap references
                Vector tmp = deck;
                // Swapping the references avoids copying: deck now holds all 36 cards and discard
                // becomes the old, empty deck Vector.
                deck = discard;
                discard = tmp;
                ++subState;
                break;
            }
            case 2: {
                // deal cards from deck
                shuffle(deck);
                // Six passes, each giving one random card to every seat. The delay 250 × (i ×
                // (playerCount + 1) + p) leaves one empty slot between passes: with two seats,
                // pass 0 lands at 0 and 250, pass 1 at 750 and 1000.
                for (int i = 0 ; i < STARTING_HAND_SIZE ; i++)
                    for (int p = 0 ; p < playerCount ; p++) {
                        int which = Math.abs(random.nextInt()) % deck.size();
                        Card c = (Card) deck.elementAt(which);
                        deck.removeElement(c);
                        hands[p].addElement(c);
                        c.moveTo(playerX(p), playerY(p), 1000, 250 * (i * (playerCount + 1) + p));
                    }
                ++subState;
                break;
            }
            case 3: {
                // choose trump card and put it at the bottom of the deck
                int which = Math.abs(random.nextInt()) % deck.size();
                Card trumpCard = (Card) deck.elementAt(which);
                trumpValue = trumpCard.value;
                deck.removeElement(trumpCard);
                deck.addElement(trumpCard);
                trumpCard.setVertical();
                trumpCard.turnUp();
                // align it with bottom of deck
                int delta = (Card.getImageHeight() - Card.getImageWidth()) / 2;
                trumpCard.setX(trumpCard.x + delta);
                // get deck coords
                int x = cardOffsetX(), y = cardOffsetY();
                for (int i = 0 ; i < deck.size() ; i++) {
                    ((Card) deck.elementAt(i)).moveTo(x, y, 1000, 500);
                }
                // The same delta is applied at the deck position, so the trump keeps its offset
                // from the pile after the move.
                trumpCard.moveTo(x + delta, y, 1000, 500);
                SoundPlayer.play(2);
                ++subState;
                break;
            }
            case 4: {
                // sort hands
                for (int i = 0 ; i < hands.length ; i++) {
                    // Hands are sorted by card value before layoutHand spreads them, so seat 0
                    // sees its cards in value order.
                    sortById(hands[i]);
                }
                for (int i = 0 ; i < playerCount ; i++)
                    layoutHand(i);
                ++subState;
                break;
            }

            // Chooses the first attacker. After a finished game it is the seat before the stored
            // loser; in the first game it is the lowest trump holder.
            case 5:
                roundEnding = false;
                if (loser >= 0) {
                    // Example with 3 players and loser 0: the attacker is (0 - 1 + 3) % 3 = 2.
                    currentPlayer = ((loser - 1) + playerCount) % playerCount; // who continues with attack
                    activePlayer = currentPlayer;
                } else {
                    // attacker with lowest trump
                    currentPlayer = findTrumpHolder();
                    activePlayer = currentPlayer;
                }
                nextPlayer = (currentPlayer + 1) % playerCount;
                // wait for move
                state = currentPlayer == 0 ? STATE_HUMAN_ATTACK : STATE_COMPUTER_ATTACK;
                subState = 0;
                turnsPlayed = 0;
                // Every deal ends with a save, so a restored game resumes at the first attack of
                // the new game.
                MainCanvas.hasSavedGame = true;
                host.saveGame();
                MainCanvas.saveSettings();
                break;
            default:
                break;
        }
    }

    /**
     * Returns whether one more card of any rank may still be added to the bout, applying the same
     * limits as canPlayCard without the rank test; handleThrowIn uses a false result to turn seat
     * 0's play key into a pass.
     */
    private boolean canFinishRound() {
        if ((mode == MODE_SIMPLE) && (activePlayer != currentPlayer || table[0].size() >= 2 || table[1].size() > 0))
            return false;
        if (table[0].size() == 0) /// nothing played yet
            return true;
        // At most six attacks per bout, or five while the defender is not taking and the discard
        // is still empty, which holds until the first beaten bout reaches the discard.
        if (table[0].size() >= CARDS_IN_ROUND_MAX || ((table[0].size() >= CARDS_IN_ROUND_MAX - 1) && !roundEnding && discard.size() == 0))
            return false; /// no more cards allowed
        // Uncovered attacks may not reach the defender's hand size: with 3 attacks, 1 cover and 2
        // cards in hand, 3 - 1 >= 2 refuses another card.
        if (table[0].size() - table[1].size() >= hands[nextPlayer].size())
            return false; /// defender has no cards left to cover another one
        return true;
    }

    // cards of same rank are sufficient for keeping the round open....
    private boolean canPlayCard(Card card) {
        // In simple mode only the attacker may play, and only while fewer than two attacks and no
        // covers are down, so a bout holds at most two attacking cards of one rank before the
        // defender covers. In other modes any card opens a bout and later cards need a rank
        // already on either row.
        if ((mode == MODE_SIMPLE) && (activePlayer != currentPlayer || table[0].size() >= 2 || table[1].size() > 0))
            return false;
        if (table[0].size() == 0) /// nothing played yet
            return true; /// anything goes
        if (table[0].size() >= CARDS_IN_ROUND_MAX || ((table[0].size() >= CARDS_IN_ROUND_MAX - 1) && !roundEnding && discard.size() == 0))
            return false; /// no more cards allowed
        if (table[0].size() - table[1].size() >= hands[nextPlayer].size())
            return false; /// defender has no cards left to cover another one
        /// the card must match the rank of a card on the table
        for (int r = 0 ; r < table.length ; r++) {
            // Covers count too: a card matching the rank of any cover may be thrown in.
            for (int i = 0 ; i < table[r].size() ; i++) {
                Card c1 = (Card) table[r].elementAt(i);
                if (card.rankIndex == c1.rankIndex)
                    return true;
            }
        }
        return false;
    }

    /**
     * A transfer needs transfer mode, no covers yet and the rank of the first attack; the new
     * defender is the next seat after the defender holding cards, and it must hold more cards than
     * are already down. With two attacks down, a new defender with 2 cards is refused and one with
     * 3 accepted, since the transferred card makes three.
     */
    private boolean canTransfer(Card card) {
        // if transfers are allowed at all and first card or transfer already used
        if ((mode != MODE_TRANSFERABLE) || (table[1].size() > 0))
            return false;
        // first card should match this one
        if (card.rankIndex != ((Card) table[0].elementAt(0)).rankIndex)
            return false;
        // oh well, do I have next defender?
        int next = (nextPlayer + 1) % playerCount;
        // Empty hands are skipped; coming back round to the defender means no other seat can take
        // the bout.
        while (hands[next].size() == 0) {
            next = (next + 1) % playerCount;
            if (next == nextPlayer)
                return false;
        }
        // the next defender must be able to cover all cards
        if (table[0].size() >= hands[next].size())
            return false;
        return true;
    }

    /**
     * Moves the selection inside hands[0] only. A pointer over a card selects it and ends the
     * call; otherwise the forward and back inputs step through the hand with wrap-around.
     */
    private void moveSelection(int keyMask) {
        // select first card in hand
        if (activeCard == null) {
            if (hands[0].size() > 0) {
                activeCard = (Card) hands[0].firstElement();
                activeCard.imageIndex = 1;
                activeCard.setOffset(0, -Card.getImageHeight() / 2);
            }
        }
        if (activeCard == null)
            return;
        // find card under finger
        for (int i = hands[0].size() - 1 ; i >= 0 ; i--) {
            // Scanning from the last card back picks the one painted on top where cards overlap.
            Card card = (Card) hands[0].elementAt(i);
            if (MainCanvas.isPointerIn(card.getLeft(), card.getTop(), Card.getImageWidth(), Card.getImageHeight())) {
                // unset active card
                activeCard.imageIndex = -1;
                activeCard.setOffset(0, 0);
                // set new active card
                activeCard = card;
                activeCard.imageIndex = 1;
                activeCard.setOffset(0, -Card.getImageHeight() / 2);
                return;
            }
        }
        // get card index
        int idx = hands[0].indexOf(activeCard);
        // forward
        if ((keyMask & 0x2008) != 0 || MainCanvas.isSwipeRight()) {
            // Mask 0x2008 or a right swipe steps forward, wrapping from the last card to the
            // first. If forward and back arrive together, idx moves one way and then back again.
            if (idx + 1 < hands[0].size())
                idx++;
            else
                idx = 0;
            activeCard.imageIndex = -1;
            activeCard.setOffset(0, 0);
            activeCard = (Card) hands[0].elementAt(idx);
            activeCard.imageIndex = 1;
            activeCard.setOffset(0, -Card.getImageHeight() / 2);
        }
        // backwards
        if ((keyMask & 0x804) != 0 || MainCanvas.isSwipeLeft()) {
            // Mask 0x804 or a left swipe steps back, wrapping from the first card to the last.
            if (idx > 0)
                idx--;
            else
                idx = hands[0].size() - 1;
            activeCard.imageIndex = -1;
            activeCard.setOffset(0, 0);
            activeCard = (Card) hands[0].elementAt(idx);
            activeCard.imageIndex = 1;
            activeCard.setOffset(0, -Card.getImageHeight() / 2);
        }
    }

    /**
     * Seat 0's attack. Step 0 selects the first card in hand, step 1 reads input, and step 2
     * decides whether seat 0 may add more or must hand over to the computer defender. Cards are
     * played from hands[0], so this relies on currentPlayer being 0.
     */
    private void handleAttack(int delta, int keyMask) {
        switch (subState) {
            case 0:
                MainCanvas.setMessages("\u0425\u043e\u0434", StringTable.strings[52]);
                // With an empty hand, the defender acts at once: the human defends in HUMAN_DEFEND
                // and a computer defends in COMPUTER_DEFEND.
                if (hands[currentPlayer].size() == 0) {
                    /// end of game
                    state = nextPlayer == 0 ? STATE_HUMAN_DEFEND : STATE_COMPUTER_DEFEND;
                    break;
                }
                if (hands[currentPlayer].size() > 0) {
                    // activate 1st card
                    activeCard = (Card) hands[currentPlayer].elementAt(0);
                    activeCard.imageIndex = 1;
                    activeCard.setOffset(0, -Card.getImageHeight() / 2);
                    ++subState;
                }
                break;
            case 1:
                moveSelection(keyMask);
                // Masks 0x201 and 0x1090, an upward swipe or the left soft key all play the
                // selected card; a refused card plays sound 1.
                if (activeCard != null && ((keyMask & 0x201) != 0 || MainCanvas.isSwipeUp() || (keyMask & 0x1090) != 0 || MainCanvas.isLeftSoftkeyPressed())) {
                    // can attack?
                    if (activeCard != null && canPlayCard(activeCard)) {
                        // The next free slot index equals the number of attacks already down.
                        int idx = table[0].size();
                        // execute attack
                        Card card = activeCard;
                        card.imageIndex = -1;
                        card.setOffset(0, 0);
                        hands[0].removeElement(card);
                        table[0].addElement(card);
                        card.turnUp();
                        card.moveTo(slotX[idx], slotY[idx], 1000, 200);
                        activeCard = null;
                        SoundPlayer.play(2);
                        layoutHand(0);
                        subState = 2;
                    } else {
                        SoundPlayer.play(1);
                    }
                }
                // pass to throw in
                if (activeCard != null && ((keyMask & 0x8002) != 0 || MainCanvas.isSwipeDown())) {
                    // Passing is allowed only once at least one attack is down, and hands the bout
                    // to the computer defender.
                    if (table[0].size() > 0) {
                        if (activeCard != null) {
                            activeCard.imageIndex = -1;
                            activeCard.setOffset(0, 0);
                            activeCard = null;
                        }
                        state = STATE_COMPUTER_DEFEND;
                        subState = 0;
                        break;
                    } else {
                        SoundPlayer.play(1);
                        break;
                    }
                }
                break;
            case 2: {
                // After a card lands: if seat 0 still has cards but none of the first attack's
                // rank, the bout goes straight to the defender; otherwise step 0 runs again, where
                // an empty hand also hands over to the defence.
                Card card = ((Card) table[0].firstElement());
                card.describe();
                if (hands[0].size() > 0 && !hasCardOfRank(hands[0], card.rankIndex))
                    state = STATE_COMPUTER_DEFEND;
                subState = 0;
                break;
            }
        }
    }

    /**
     * Computer attack: plays its lowest-ranked cards while canPlayCard allows, stopping at the
     * first card refused, then hands the bout to the defender on the next call. With rankIndex
     * values 0, 0, 3 in simple mode it plays both 0s and stops at the 3 because two attacks are
     * down.
     */
    private void autoAttack() {
        switch (subState) {
            case 0: {
                MainCanvas.setMessages(null, StringTable.strings[52]);
                if (hands[currentPlayer].size() == 0) {
                    state = nextPlayer == 0 ? STATE_HUMAN_DEFEND : STATE_COMPUTER_DEFEND;
                    subState = 0;
                    return;
                }
                // play the lowest cards while they are allowed
                Vector attackCards = copyCards(hands[currentPlayer]);
                sortByRank(attackCards);
                Card card = (Card) attackCards.firstElement();
                while (card != null && canPlayCard(card)) {
                    int idx = table[0].size();
                    card.setHorizontal();
                    attackCards.removeElement(card);
                    hands[currentPlayer].removeElement(card);
                    table[0].addElement(card);
                    card.turnUp();
                    card.moveTo(slotX[idx], slotY[idx], 1000, 200);
                    card = null;
                    if (attackCards.size() > 0)
                        card = (Card) attackCards.firstElement();
                }
                attackCards.removeAllElements();
                layoutHand(currentPlayer);
                ++subState;
                break;
            }
            case 1:
                // Runs on the call after the attack cards land, choosing the human or computer
                // defence by nextPlayer.
                state = nextPlayer == 0 ? STATE_HUMAN_DEFEND : STATE_COMPUTER_DEFEND;
                subState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Throw-in turn for activePlayer. A seat with no cards passes at once. Seat 0 may add matching
     * cards or pass; a computer seat adds one playable card per call. When the attacker passes
     * during a bout that is not being taken and has uncovered cards, control returns to the
     * defender; otherwise advanceTurn moves to the next seat.
     */
    private void handleThrowIn(int delta, int keyMask) {
        if (hands[activePlayer].size() == 0) {
            // just pass turn
            advanceTurn();
            return;
        }
        if (activePlayer == 0) { // human player

            if (subState == 0) {
                MainCanvas.setMessages("\u0425\u043e\u0434", StringTable.strings[52]);
            }

            // Step 0 runs once at the start of seat 0's throw-in turn and again after each card it
            // plays, choosing the message by whether canFinishRound still allows a card.
            if (subState == 0) {
                if (!canFinishRound())
                    MainCanvas.setMessages("\u041e\u043a", StringTable.strings[52]);
                else
                    MainCanvas.setMessages("\u0425\u043e\u0434", StringTable.strings[52]);
                ++subState;
            }

            // The play key or a left soft-key tap passes once no more cards may be added.
            boolean passTurn = (table[0].size() > 0) && !canFinishRound() && (((keyMask & 0x1090) != 0) || MainCanvas.isLeftSoftkeyPressed());
            // use selector
            moveSelection(keyMask);
            // While passTurn is set the play key is kept for passing; otherwise it plays like the
            // up key.
            if ((keyMask & 0x201) != 0 || MainCanvas.isSwipeUp() || (!passTurn && (((keyMask & 0x1090) != 0) || MainCanvas.isLeftSoftkeyPressed()))) {
                // can attack?
                if (activeCard != null && canPlayCard(activeCard)) {
                    // Resetting subState refreshes the message before the next card.
                    subState = 0;
                    int idx = table[0].size();
                    // execute attack
                    Card card = activeCard;
                    card.imageIndex = -1;
                    card.setOffset(0, 0);
                    hands[activePlayer].removeElement(card);
                    table[0].addElement(card);
                    card.turnUp();
                    card.moveTo(slotX[idx], slotY[idx], 1000, 200);
                    activeCard = null;
                    SoundPlayer.play(2);
                } else {
                    SoundPlayer.play(1);
                }
            }

            // pass
            if ((keyMask & 0x8002) != 0 || MainCanvas.isSwipeDown() || passTurn) {
                if (activeCard != null) {
                    activeCard.imageIndex = -1;
                    activeCard.setOffset(0, 0);
                    activeCard = null;
                }
                // When seat 0 is the attacker in a bout that is not being taken and attacks are
                // uncovered, passing gives the bout back to the computer defender rather than to
                // the other seats.
                if (!roundEnding && activePlayer == currentPlayer && table[0].size() > table[1].size()) {
                    subState = 0;
                    state = STATE_COMPUTER_DEFEND;
                    return;
                }
                // else let others pass.. or.. throw in
                advanceTurn();
                return;
            }

        } else { // computer player
            // cards that may be thrown in
            Vector playableCards = new Vector();
            // Collects every card in hand that canPlayCard accepts right now.
            for (int i = 0 ; i < hands[activePlayer].size() ; i++) {
                Card c1 = (Card) hands[activePlayer].elementAt(i);
                if (canPlayCard(c1)) {
                    playableCards.addElement(c1);
                }
            }
            if (playableCards.size() > 0) {
                // roll card to table
                sortBySuit(playableCards);
                // The sort key (3 - suitIndex) % 4 puts suit 3 first and suit 0 last, so the
                // highest suit index is thrown in first.
                int idx = table[0].size();
                Card attackCard = (Card) playableCards.firstElement();
                hands[activePlayer].removeElement(attackCard);
                table[0].addElement(attackCard);
                attackCard.setHorizontal();
                attackCard.turnUp();
                attackCard.moveTo(slotX[idx], slotY[idx], 1000, 200);
                playableCards.removeAllElements();
                // With cards left the seat keeps the turn and may throw again on the next call;
                // emptying its hand falls through to advanceTurn.
                if (hands[activePlayer].size() > 0) {
                    layoutHand(activePlayer);
                    return;
                }
            }
            else if (!roundEnding &&
                    activePlayer == currentPlayer && table[0].size() > table[1].size()) {
                subState = 0;
                state = nextPlayer == 0 ?
                        STATE_HUMAN_DEFEND : STATE_COMPUTER_DEFEND;
                return;
            }
            // else let others pass.. or.. throw in
            advanceTurn();
            return;
        }
    }

    /**
     * Passes the throw-in turn. From the attacker it jumps to the seat after the defender,
     * otherwise to the next seat, skipping empty hands, and stops on reaching the attacker or
     * defender. With four seats, attacker 0 and defender 1, it goes 0 → 2 → 3 and stops back at 0;
     * with two seats it stops at once.
     */
    private void advanceTurn() {
        do {
            if (activePlayer == currentPlayer)
                activePlayer = nextPlayer + 1;
            else ++activePlayer;
            activePlayer = activePlayer % playerCount;
            // Reaching the attacker or defender means every other seat has passed; activePlayer is
            // left on that seat.
            if (activePlayer == currentPlayer || activePlayer == nextPlayer)
                break;
            else {
                if (hands[activePlayer].size() > 0) {
                    MainCanvas.setMessages(activePlayer == 0 ? "\u0425\u043e\u0434" : null, StringTable.strings[52]);
                    return;
                }
            }
        } while (true);
        /// everyone passed
        if (roundEnding) {
            // A defender who is taking collects the table now.
            subState = 0;
            state = STATE_FINISH_ROUND;
            return;
        }
        // All attacks covered and nobody adds more: the bout is beaten.
        if (table[0].size() == table[1].size()) {
            subState = 0;
            state = STATE_FINISH_ROUND;
            return;
        }
        // defender still has cards to cover
        subState = 0;
        // Otherwise uncovered attacks remain, so the defender plays again.
        state = nextPlayer == 0 ?
                    STATE_HUMAN_DEFEND : STATE_COMPUTER_DEFEND;
    }

    /**
     * Computer defence. Step 0 first tries a transfer, then plans a cover for every uncovered
     * attack using copies of the hand and the table; if any attack cannot be beaten nothing is
     * covered and the defender takes, with the attackers allowed to throw in first. Step 1 opens a
     * throw-in round or finishes the bout.
     */
    private void autoDefend() {
        int defender = nextPlayer;

        switch (subState) {
            case 0: {

                MainCanvas.setMessages(null, StringTable.strings[52]);
                // transfer?
                Card transferCard = findCardOfRank(hands[nextPlayer], ((Card) table[0].elementAt(0)).rankIndex);
                // findCardOfRank returns the first card of the first attack's rank, or null in the
                // first bout, so transfers start from the second bout.
                if (transferCard != null && mode == MODE_TRANSFERABLE && table[1].size() == 0) {
                    int idx = table[0].size();
                    final Card card = transferCard;
                    if (canTransfer(card)) {
                        // first we change turn's order
                        int next = (nextPlayer + 1) % playerCount;
                        // Repeats the search canTransfer made for the next seat holding cards;
                        // finding none ends this call without a move.
                        while (hands[next].size() == 0) {
                            next = (next + 1) % playerCount;
                            if (next == nextPlayer) {
                                System.out.println("Internal error 1");
                                return;
                            }
                        }
                        // The old defender becomes the attacker and the found seat the new
                        // defender before the card moves, so hands[currentPlayer] below is the
                        // transferring hand.
                        currentPlayer = nextPlayer;
                        nextPlayer = next;
                        // transfer card
                        card.imageIndex = -1;
                        card.setOffset(0, 0);
                        card.turnUp();
                        card.setHorizontal();
                        hands[currentPlayer].removeElement(card);
                        table[0].addElement(card);
                        card.moveTo(slotX[idx], slotY[idx], 1000, 200);
                        activeCard = null;
                        SoundPlayer.play(2);
                        layoutHand(currentPlayer);
                        subState = 0;
                        // The new attacker is the computer that transferred; autoAttack may add
                        // more matching cards and then hands the bout to the new defender.
                        state = STATE_COMPUTER_ATTACK;
                        break;
                    }
                }
                // will we cover all?
                Vector defenseCards = copyCards(hands[defender]);
                // Copies are used so the real hand changes only if every attack can be covered;
                // undefendedCards holds the attacks from index table[1].size() on.
                Vector undefendedCards = copyCardsFrom(table[0], table[1].size());
                // do we have a card to cover each undefended?
                Vector covers = new Vector(undefendedCards.size());
                for (int i = 0 ; i < undefendedCards.size() ; i++) {
                    Card undefended = (Card) undefendedCards.elementAt(i);
                    // findBeatingCard removes the chosen card from the copy, so one card never
                    // covers two attacks.
                    Card cover = findBeatingCard(defenseCards, undefended);
                    if (cover != null)
                        covers.addElement(cover);
                    else {
                        // no
                        covers.removeAllElements();
                        covers = null;
                        break;
                    }
                }
                defenseCards.removeAllElements();
                undefendedCards.removeAllElements();
                boolean canCover = covers != null; /// it's either null or fit all undefended
                if (canCover) {
                    // unroll covers to table
                    for (int i = 0 ; i < covers.size() ; i++) {
                        // Covers are appended in the order of the attacks they beat, keeping
                        // table[1] index i paired with table[0] index i, and fly in 500 apart.
                        Card cover = (Card) covers.elementAt(i);
                        cover.turnUp();
                        cover.setHorizontal();
                        hands[defender].removeElement(cover);
                        table[1].addElement(cover);
                        cover.moveTo(
                                slotX[table[1].size() - 1] + Card.getImageWidth() / 4,
                                slotY[table[1].size() - 1] + Card.getImageHeight() / 8,
                                2000, 500 * i);
                    }
                    covers.removeAllElements();
                } else {
                    // defender takes the cards; others may still throw in
                    roundEnding = true;
                    // Taking starts a throw-in round at the attacker with roundEnding set, so
                    // finishRound later moves the whole table into this hand.
                    activePlayer = currentPlayer;
                    state = STATE_THROW_IN;
                    subState = 0;
                    MainCanvas.setMessages(activePlayer == 0 ? "\u0425\u043e\u0434" : null, StringTable.strings[52]);
                    return;
                }
                layoutHand(defender);
                ++subState;
                break;
            }
            case 1:
                // The throw-in round opens only while the six-card cap (five before the first
                // discard) is not reached and the defender still holds cards; otherwise the bout
                // is collected.
                if (!(table[0].size() == CARDS_IN_ROUND_MAX || ((table[0].size() == CARDS_IN_ROUND_MAX - 1) && discard.size() == 0)) && hands[nextPlayer].size() != 0) {
                    activePlayer = currentPlayer;
                    subState = 0;
                    state = STATE_THROW_IN;
                    MainCanvas.setMessages(activePlayer == 0 ? "\u0425\u043e\u0434" : null, StringTable.strings[52]);
                    break;
                }
                // no more cards can be thrown in
                subState = 0;
                state = STATE_FINISH_ROUND;
                return;
        }
    }

    /**
     * Collects a finished bout in six steps: move the table to the defender or the discard with
     * scoring, re-lay the defender's hand, refill hands, check whether the game is over, pick the
     * next attacker and defender, and start the next attack.
     */
    private void finishRound() {
        // The first finished bout turns the tutorial off and uses up one of
        // MainCanvas.tutorialsLeft.
        if (tutorialActive != 0) {
            tutorialActive = 0;
            MainCanvas.tutorialsLeft--;
        }
        int nd = 0;
        switch (subState) {
            case 0:
                // turnsPlayed is bumped here, which enables transfers from the next bout on.
                turnsPlayed++;
                for (int r = 0 ; r < table.length ; r++) {
                    while (table[r].size() > 0) {
                        Card c1 = (Card) table[r].firstElement();
                        table[r].removeElementAt(0);
                        if (roundEnding) {
                            hands[nextPlayer].addElement(c1);
                            c1.moveTo(playerX(nextPlayer), playerY(nextPlayer), 1000, 250 * nd++);
                        } else {
                            if (r == 0) {
                                // Only attacking cards score, and only when the defender beat
                                // them; the trump test compares the suit index with trumpValue %
                                // 4.
                                scores[nextPlayer] += (MINORPLAYERPOINT * (1 + c1.rankIndex));
                                if (c1.suitIndex == trumpValue % 4) // it is trump
                                    scores[nextPlayer] += ROUNDWINPOINT;
                                updateScores();
                            }
                            // Beaten cards go face down to the bottom-right discard spot, each 250
                            // later than the last.
                            discard.addElement(c1);
                            c1.turnDown();
                            c1.moveTo(discardX(), discardY(), 1000, 250 * nd++);
                        }
                    }
                }
                ++subState;
                break;

            case 1:
                // The defender's hand is re-laid after taken cards arrive.
                layoutHand(nextPlayer);
                ++subState;
                break;

            case 2:
                // refill hands from the deck
                for (int i = 0 ; i < 2 ; i++) {
                    // Refills in two passes over the seats starting at the attacker; the defender
                    // is skipped in the first, so it draws last. With three seats, attacker 1 and
                    // defender 2, the order is 1, 0, then 2. Each seat draws from the front of the
                    // deck up to six cards while any remain.
                    for (int p = 0 ; p < playerCount ; p++)
                        if ((currentPlayer + p) % playerCount != nextPlayer || i != 0) {
                            int player = (currentPlayer + p) % playerCount;
                            while (hands[player].size() < STARTING_HAND_SIZE && deck.size() > 0) {
                                Card card = (Card) deck.firstElement();
                                deck.removeElement(card);
                                // Cards take the orientation of the receiving seat's layout.
                                if (isRowLayout(player))
                                    card.setHorizontal();
                                else
                                    card.setVertical();
                                hands[player].addElement(card);
                                int dstX = playerX(player);
                                int dstY = playerY(player);
                                ++nd;
                                card.moveTo(dstX, dstY, 1000, nd * 200);
                            }
                        }
                }
                ++subState;
                break;

            case 3:
                // count starts at -1, so it ends above 0 only when two or more hands hold cards;
                // with one or none left the game is over.
                int count = -1;
                for (int i = 0 ; i < hands.length ; i++)
                    if (hands[i].size() > 0) {
                        ++count;
                        sortById(hands[i]);
                        layoutHand(i);
                    }
                if (count > 0)
                    ++subState;
                else {
                    subState = 0;
                    state = STATE_GAME_FINISHED;
                    MainCanvas.resetInput();
                }
                break;

            case 4: {
                // rolling out attack order
                int attacker;
                // After a take the seat after the defender attacks; after a beaten bout the seat
                // after the current attacker does. Step 3 guarantees two non-empty hands, so both
                // searches end and the defender differs from the attacker.
                if (roundEnding)
                    attacker = (nextPlayer + 1) % playerCount;
                else
                    attacker = (currentPlayer + 1) % playerCount;
                while (hands[attacker].size() == 0)
                    attacker = (attacker + 1) % playerCount;
                currentPlayer = attacker;
                activePlayer = currentPlayer;
                int defender = (currentPlayer + 1) % playerCount;
                while (hands[defender].size() == 0)
                    defender = (defender + 1) % playerCount;
                nextPlayer = defender;
                // reset state
                roundEnding = false;
                ++subState;
                break;
            }

            case 5:
                // next round
                subState = 0;
                state = currentPlayer == 0 ? STATE_HUMAN_ATTACK : STATE_COMPUTER_ATTACK;
                break;
        }
    }

    private void handleDefense(int delta, int keyMask) {
        // Seat 0's defence; the transitions into this state all test nextPlayer == 0, and covers
        // are taken from hands[0]. Step 0 checks for a completed cover, step 1 handles transfer,
        // cover and pass input, and step 2 follows a transfer.
        int player = nextPlayer;
        switch (subState) {
            case 0:
                MainCanvas.setMessages("\u0425\u043e\u0434", StringTable.strings[52]);
                if (hands[player].size() > 0) {
                    // all attacking cards are covered
                    if (table[0].size() > 0 && table[1].size() == table[0].size()) {
                        System.out.println(">>>>round[0].size()=" + table[0].size());
                        // Once every attack is covered and more may be added, the attackers get a
                        // throw-in round; otherwise the first card is selected and play goes on.
                        if (!(table[0].size() == CARDS_IN_ROUND_MAX || ((table[0].size() == CARDS_IN_ROUND_MAX - 1) && discard.size() == 0) || hands[nextPlayer].size() == 0)) {
                            if (activeCard != null) {
                                activeCard.imageIndex = -1;
                                activeCard.setOffset(0, 0);
                                activeCard = null;
                            }
                            activePlayer = currentPlayer;
                            subState = 0;
                            state = STATE_THROW_IN;
                            MainCanvas.setMessages(activePlayer == 0 ? "\u0425\u043e\u0434" : null, StringTable.strings[52]);
                            return;
                        }
                    }
                    // force select first card in hand
                    activeCard = (Card) hands[player].elementAt(0);
                    activeCard.imageIndex = 1;
                    activeCard.setOffset(0, -Card.getImageHeight() / 2);
                    ++subState;
                }
                break;
            case 1:
                moveSelection(keyMask);
                if (activeCard != null && ((keyMask & 0x201) != 0 || MainCanvas.isSwipeUp() || (keyMask & 0x1090) != 0 || MainCanvas.isLeftSoftkeyPressed())) {
                    // transfer?
                    if (mode == MODE_TRANSFERABLE && table[1].size() == 0 && activeCard.rankIndex == ((Card) table[0].elementAt(0)).rankIndex) {
                        // A transfer by seat 0 makes seat 0 the attacker; step 2 then decides
                        // whether it may add more matching cards.
                        int idx = table[0].size();
                        final Card card = activeCard;
                        if (canTransfer(card)) {
                            // first we change turn's order
                            int next = (nextPlayer + 1) % playerCount;
                            while (hands[next].size() == 0) {
                                next = (next + 1) % playerCount;
                                if (next == nextPlayer)
                                    return;
                            }
                            currentPlayer = nextPlayer;
                            nextPlayer = next;
                            // transfer card
                            card.imageIndex = -1;
                            card.setOffset(0, 0);
                            hands[currentPlayer].removeElement(card);
                            table[0].addElement(card);
                            card.moveTo(slotX[idx], slotY[idx], 1000, 200);
                            activeCard = null;
                            SoundPlayer.play(2);
                            layoutHand(currentPlayer);
                            subState = 2;
                            break;
                        }
                    }

                    // cover
                    if (activeCard != null && table[0].size() > table[1].size() && activeCard.beats((Card) table[0].elementAt(table[1].size()), trumpValue % 4)) {
                        // A cover must beat the first uncovered attack, the one at index
                        // table[1].size(), under the current trump suit; it lands in that attack's
                        // slot, a quarter width right and an eighth height down.
                        int idx = table[1].size();
                        Card card = activeCard;
                        card.imageIndex = -1;
                        card.setOffset(0, 0);
                        hands[0].removeElement(card);
                        table[1].addElement(card);
                        card.moveTo(slotX[idx] + Card.getImageWidth() / 4, slotY[idx] + Card.getImageHeight() / 8, 1000, 200);
                        activeCard = null;
                        SoundPlayer.play(2);
                        layoutHand(nextPlayer);
                        subState = 0;
                        // Covering with the last card ends the bout at once.
                        if (hands[0].size() == 0) /// end game
                            state = STATE_FINISH_ROUND;
                    } else {
                        SoundPlayer.play(1);
                    }
                }
                // pass
                if (activeCard != null && (keyMask & 0x8002) != 0 || MainCanvas.isSwipeDown()) {
                    // not all cards are covered: take them
                    if (table[0].size() > table[1].size()) {
                        // Taking sets roundEnding and gives the attackers a throw-in round before
                        // finishRound moves the table into seat 0's hand.
                        if (activeCard != null) {
                            activeCard.imageIndex = -1;
                            activeCard.setOffset(0, 0);
                            activeCard = null;
                        }
                        roundEnding = true;
                        activePlayer = currentPlayer;
                        state = STATE_THROW_IN;
                        subState = 0;
                        MainCanvas.setMessages(activePlayer == 0 ? "\u0425\u043e\u0434" : null, StringTable.strings[52]);
                        return;
                    } else {
                        // When everything is covered and the cap is reached or the defender is out
                        // of cards, passing collects the bout as beaten.
                        if (table[0].size() == CARDS_IN_ROUND_MAX || ((table[0].size() == CARDS_IN_ROUND_MAX - 1)
                                && discard.size() == 0) || hands[nextPlayer].size() == 0) {
                            /// no one more can throw in..
                            subState = 0;
                            state = STATE_FINISH_ROUND;
                            return;
                        }
                        // others may still throw in
                        activePlayer = currentPlayer;
                        subState = 0;
                        state = STATE_THROW_IN;
                        MainCanvas.setMessages(activePlayer == 0 ? "\u0425\u043e\u0434" : null, StringTable.strings[52]);
                        return;
                    }
                }
                break;
            case 2: {
                Card card = ((Card) table[0].firstElement());
                // After a transfer, seat 0 keeps attacking through handleAttack only if it holds a
                // card of the first attack's rank.
                if ((hands[0].size() > 0 && !hasCardOfRank(hands[0], card.rankIndex))) {
                    subState = 0;
                    state = STATE_COMPUTER_DEFEND;
                    return;
                }
                subState = 0;
                state = STATE_HUMAN_ATTACK;
                break;
            }
        }
    }

    /**
     * Ends a game and runs the result screens. Step 0 scores, finds the loser and clears their
     * hand; the later steps wait for the confirm input, mask 0x1090 or the left soft key, and go
     * 1, 2, 21, 22, 3, 4, 5 and 100, which resets and returns to the deal.
     */
    private void handleGameEnd(int delta, int keyMask) {
        switch (subState) {
            case 0: { // initial
                // loser becomes the first seat still holding cards.
                loser = -1;
                for (int i = 0 ; i < playerCount ; i++) {
                    if (hands[i].size() > 0) {
                        loser = i;
                        break;
                    }
                }
                // With every hand empty, the last defender counts as the loser.
                if (loser < 0)
                    loser = nextPlayer;
                // The loser's seat gets 100 points and every other seat gets 1000.
                for (int i = 0 ; i < playerCount ; i++)
                    if (i == loser)
                        scores[i] += ROUNDWINPOINT;
                    else
                        scores[i] += OVERALLPOINT;
                updateScores();
                // In Java -1 % 4 is -1, so after this no suit equals trumpValue % 4.
                trumpValue = -1;
                // move the remaining cards to the discard pile
                int count = 0;
                // Only the loser's hand can still hold cards here, since finishRound ends the game
                // once at most one hand does; they fly to the discard 250 apart.
                while (hands[loser].size() > 0) {
                    Card card = (Card) hands[loser].firstElement();
                    card.imageIndex = -1;
                    card.setOffset(0, 0);
                    card.setHorizontal();
                    hands[loser].removeElement(card);
                    discard.addElement(card);
                    card.moveTo(discardX(), discardY(), 1000, 250 * count++);
                }
                MainCanvas.setMessages(StringTable.strings[53], StringTable.strings[52]);
                if (loser == 0)
                    SoundPlayer.play(4);
                else
                    SoundPlayer.play(3);
                // hasSavedGame is cleared once the result is known, the reverse of what deal does
                // after dealing.
                MainCanvas.hasSavedGame = false;
                MainCanvas.saveSettings();
                ++subState;
                break;
            }
            case 1:
                // Confirm moves from the scores to a text screen that includes the message cost
                // from SmsSender.
                if ((keyMask & 0x1090) != 0 || MainCanvas.isLeftSoftkeyPressed()) {
                    MainCanvas.resetInput();
                    MainCanvas.showTextScreen("\u0421\u041c\u0421", "\u041e\u0442\u043f\u0440\u0430\u0432\u044c\u0442\u0435 \u0441\u0432\u043e\u0439 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0432 \u0433\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u0443\u044e \u0442\u0430\u0431\u043b\u0438\u0446\u0443 \u0440\u0435\u043a\u043e\u0440\u0434\u043e\u0432! \n\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f: " + SmsSender.getCost());
                    MainCanvas.setMessages(StringTable.strings[53], StringTable.strings[52]);
                    ++subState;
                }
                break;
            case 2:
                if ((keyMask & 0x1090) != 0 || MainCanvas.isLeftSoftkeyPressed()) {
                    MainCanvas.resetInput();
                    // The next confirm moves to name entry at 21, which drawTable draws through
                    // MainCanvas.drawNameEntry.
                    subState = 21;
                    MainCanvas.setMessages(StringTable.strings[53], StringTable.strings[52]);
                }
                break;
            case 3:
                SmsSender.setPlayerName(MainCanvas.playerName);
                // Sends scores[0] as text through GMidlet.sendSms and shows one of two result
                // screens depending on its boolean result.
                if (GMidlet.sendSms(SmsSender.getNumber(), MainCanvas.smsSender.getText(scores[0]))) {
                    MainCanvas.showTextScreen("\u0421\u041c\u0421", "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e");
                } else {
                    MainCanvas.showTextScreen("\u0421\u041c\u0421", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0438");
                }
                MainCanvas.setMessages(StringTable.strings[54], StringTable.strings[52]);
                ++subState;
                break;
            case 4:
                if ((keyMask & 0x1090) != 0 || MainCanvas.isLeftSoftkeyPressed()) {
                    MainCanvas.resetInput();
                    // continue?
                    MainCanvas.showTextScreen("\u0418\u0433\u0440\u0430", "\u0418\u0433\u0440\u0430\u0435\u043c \u0435\u0449\u0451 ?");
                    MainCanvas.setMessages(StringTable.strings[53], StringTable.strings[52]);
                    ++subState;
                }
                break;
            case 5:
                if ((keyMask & 0x1090) != 0 || MainCanvas.isLeftSoftkeyPressed()) {
                    MainCanvas.resetInput();
                    // The last confirm sets 100, so the next call resets the game and deals again;
                    // loser survives reset and chooses the first attacker.
                    subState = 100;
                    break;
                }
                break;
            case 21:
                // Stays at 21 until handleNameEntry reports done; 22 then shows a sending screen
                // and jumps to 3.
                if (MainCanvas.instance.handleNameEntry(delta))
                    ++subState;
                break;
            case 22:
                MainCanvas.showTextScreen("\u0421\u041c\u0421", "\u041f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f...");
                subState = 3;
                break;
            case 100:
                reset();
                subState = 0;
                state = STATE_DEAL;
                break;
        }
    }

    /**
     * The deck spot, half a card plus 2 pixels from the top-left corner, used for the deck and the
     * trump mark.
     */
    private static int cardOffsetX() {
        return Card.getImageWidth() / 2 + 2;
    }

    private static int cardOffsetY() {
        return Card.getImageHeight() / 2 + 2;
    }

    /**
     * Seat positions by screen edge: entry 0 bottom centre, 1 left edge, 2 top, 3 right edge. With
     * two seats, seat 1 uses entry 2 so the opponent sits opposite; the tables hold four entries.
     */
    private int playerX(int player) {
        if (playerCount == 2 && player == 1)
            player++;
        return new int[]{120, 0, 150, 240}[player];
    }

    private int playerY(int player) {
        if (playerCount == 2 && player == 1)
            player++;
        return new int[]{320 - Card.getImageHeight() / 2, 180, 0, 160}[player];
    }

    private static int discardX() {
        return 240 - Card.getImageWidth() / 2 - 1;
    }

    private static int discardY() {
        return 320 - Card.getImageHeight() / 2 - 1;
    }

    /**
     * The top and bottom seats lay their hands out in a row, the side seats in a column.
     */
    private boolean isRowLayout(int player) {
        if (playerCount == 2 && player == 1)
            player++;
        return new boolean[]{true, false, true, false}[player];
    }

    /**
     * Direction from a seat's edge toward the centre: up for the bottom seat, right for the left
     * seat, down for the top seat and left for the right seat; drawDeck and drawTable step inward
     * along it.
     */
    private int playerDirX(int player) {
        if (playerCount == 2 && player == 1)
            player++;
        return new int[]{0, 1, 0, -1}[player];
    }

    private int playerDirY(int player) {
        if (playerCount == 2 && player == 1)
            player++;
        return new int[]{-1, 0, 1, 0}[player];
    }

    /**
     * Picks the lowest-ranked card that beats undefended and removes it from cards, which it also
     * sorts in place, so callers pass a copy. For a non-trump attack it first asks beats with -1
     * in place of the trump suit and only then with the trump suit; for a trump attack only the
     * second pass runs. Returns null when nothing beats it.
     */
    private Card findBeatingCard(Vector cards, final Card undefended) {
        sortByRank(cards);
        if (undefended.suitIndex != trumpValue % 4) { // a non-trump may be beaten without a trump
            // look for same suit
            for (int i = 0 ; i < cards.size() ; i++) {
                if (((Card) cards.elementAt(i)).beats(undefended, -1)) {
                    Card card = (Card) cards.elementAt(i);
                    cards.removeElementAt(i);
                    return card;
                }
            }
        }
        // look for trump
        for (int i = 0 ; i < cards.size() ; i++) {
            if (((Card) cards.elementAt(i)).beats(undefended, trumpValue % 4)) {
                Card card = (Card) cards.elementAt(i);
                cards.removeElementAt(i);
                return card;
            }
        }
        return null;
    }

    /**
     * Returns the first card of the given rank in vector order, or null.
     */
    private Card findCardOfRank(Vector cards, int rank) {
        if (turnsPlayed == 0) /// no transfers in the first round
            return null;
        for (int i = 0 ; i < cards.size() ; i++) {
            Card c = (Card) cards.elementAt(i);
            if (c.rankIndex == rank)
                return c;
        }
        return null;
    }

    // whether any card has the given rank; the card found is printed
    private static boolean hasCardOfRank(Vector cards, int rank) {
        for (int i = 0 ; i < cards.size() ; i++) {
            Card c = (Card) cards.elementAt(i);
            if (c.rankIndex == rank) {
                c.describe();
                return true;
            }
        }
        return false;
    }

    /**
     * Insertion sort by rankIndex using remove and insert on the Vector; equal ranks keep their
     * order.
     */
    private static void sortByRank(Vector cards) {
        if (cards == null || cards.size() < 2)
            return;
        for (int i = 1 ; i < cards.size() ; i++) {
            Card x = (Card) cards.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Card) cards.elementAt(j)).rankIndex > x.rankIndex) {
                Object value = cards.elementAt(j + 1);
                cards.removeElementAt(j + 1);
                cards.insertElementAt(value, j--);
            }
        }
    }

    private static void sortBySuit(Vector cards) {
        if (cards == null || cards.size() < 2)
            return;
        for (int i = 1 ; i < cards.size() ; i++) {
            Card x = (Card) cards.elementAt(i);
            int j = i - 1;
            // (3 - suitIndex) % 4 maps suits 3, 2, 1, 0 to keys 0, 1, 2, 3, so higher suit indices
            // come first.
            while ((j >= 0) && ((3 - ((Card) cards.elementAt(j)).suitIndex) % 4) > (3 - x.suitIndex) % 4) {
                Object value = cards.elementAt(j + 1);
                cards.removeElementAt(j + 1);
                cards.insertElementAt(value, j--);
            }
        }
    }

    /**
     * The same insertion sort keyed on value, the card's index in cards.
     */
    private static void sortById(Vector cards) {
        if (cards == null || cards.size() < 2)
            return;
        for (int i = 1 ; i < cards.size() ; i++) {
            Card x = (Card) cards.elementAt(i);
            int j = i - 1;
            while (j >= 0 && ((Card) cards.elementAt(j)).value > x.value) {
                Object value = cards.elementAt(j + 1);
                cards.removeElementAt(j + 1);
                cards.insertElementAt(value, j--);
            }
        }
    }

    /**
     * Shuffles by 2 × size random moves, each removing one card and reinserting it at another
     * random index.
     */
    private static void shuffle(Vector cards) {
        if (cards == null || cards.size() < 2)
            return;
        int n = cards.size() * 2;
        for (int i = 0 ; i < n ; ++i) {
            // Taking the remainder before Math.abs keeps the index between 0 and size - 1 for any
            // nextInt result.
            int idx = Math.abs(random.nextInt() % cards.size());
            Object value = cards.elementAt(idx);
            cards.removeElementAt(idx);
            idx = Math.abs(random.nextInt() % cards.size());
            cards.insertElementAt(value, idx);
        }
    }

    private Vector copyCards(Vector cards) {
        return copyCardsFrom(cards, 0);
    }

    /**
     * Returns a new Vector of the elements from fromIndex to the end; copyCardsFrom(table[0],
     * table[1].size()) yields the uncovered attacks.
     */
    private static Vector copyCardsFrom(Vector cards, int fromIndex) {
        Vector copy = new Vector(cards.size() - fromIndex);
        for (int i = fromIndex ; i < cards.size() ; i++) {
            /// the cards themselves are shared, not copied
            copy.addElement(cards.elementAt(i));
        }
        return copy;
    }

    /**
     * Spreads a hand across 120 pixels centred on its seat, face up for seat 0 and face down
     * otherwise, with cards 200 apart in time. Card i sits at seat - 60 + w/2 + i × (120 - w) / n:
     * for w = 40 and four cards the offsets are -40, -20, 0 and 20.
     */
    private void layoutHand(int player) {
        // spread the hand along the player's side
        int handDim = Math.min(160, 120);
        for (int i = 0 ; i < hands[player].size() ; i++) {
            Card card = (Card) hands[player].elementAt(i);
            if (player == 0)
                card.turnUp();
            else
                card.turnDown();
            // Column seats are also set vertical; row seats keep the orientation they already
            // have.
            if (!isRowLayout(player))
            {
                card.setVertical();
                // adjust range depending on num cards in hand
                card.moveTo(playerX(player),
                        playerY(player) - handDim / 2 + Card.getImageWidth() / 2 + i * (handDim - Card.getImageWidth()) / (hands[player].size()),
                        1000, 200 * i);
            } else {
                card.moveTo(playerX(player) -
                        handDim / 2 + Card.getImageWidth() / 2 + i * (handDim - Card.getImageWidth()) / (hands[player].size()), playerY(player), 1000, 200 * i);
            }
        }
    }

    /**
     * True while any of the 36 cards is still moving; handleInput holds all game steps until it
     * turns false.
     */
    private boolean anyCardAnimating() {
        for (int i = 0 ; i < cards.length ; i++)
            if (cards[i].isMoving())
                return true;
        return false;
    }

    // the player with lowest trump will start the game with an attack
    private int findTrumpHolder() {
        // Visits the card values congruent to trumpValue modulo 4 in increasing order and returns
        // the first seat holding one, so the holder of the lowest-valued trump attacks first; with
        // no trump in any hand seat 0 starts.
        for (int i = trumpValue % 4 ; i < cards.length ; i += 4) {
            final Card card = cards[i];
            for (int p = 0 ; p < playerCount ; p++) {
                if (hands[p].contains(card)) {
                    card.describe();
                    return p;
                }
            }
        }
        return 0;
    }
}
