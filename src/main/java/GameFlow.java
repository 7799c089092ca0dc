/**
 * Runs a coin-toss bet as a state machine over static menus. State 0 picks a bet, state 1 picks a
 * side, states 2 to 5 show the toss for each choice and outcome, and states 6 to 9 show the
 * result. update is called each frame and returns 1 when the player leaves, otherwise 0.
 * showResult adds the bet to, or takes it from, Battle's money.
 */
public final class GameFlow
{
static MenuList[] menus;
static TextItem headsAnimation;
static TextItem tailsAnimation;
static int state;
private static int bet;
private static int savedSelection;
static boolean active;
private static boolean heads;

public GameFlow()
{
}

public static void showCurrentMenu()
{
if (menus[state] != null)
{
// the soft keys of the state before are taken off first
ResourceLoader.clearState();
menus[state].activate();
}
}

public static int update(int elapsed)
{
// In the result states both coin animations are held on their last frame.
if ((state == 6) || (state == 7) || (state == 8) || (state == 9))
{
headsAnimation.setFrame(headsAnimation.getFrameCount() - 1);
tailsAnimation.setFrame(tailsAnimation.getFrameCount() - 1);
}
int[] event;
// The menu advances by a fixed 40 whatever elapsed is.
if ((event = menus[state].update(40)) != null)
{
if (state == 0)
{
if ((event[0] == 0) && (event[1] == 11))
{
return 1;
}
if (event[0] == 1)
{
// A bet above the player's money switches the screen to state 45 instead.
if (event[1] <= Battle.getMoney())
{
bet = event[1];
savedSelection = menus[0].selectedIndex;
state = 1;
showCurrentMenu();
}
else
{
GameScreen2.instance.enterState(45);
}
}
}
else if (state == 1)
{
if (event[0] == 0)
{
if (event[1] == 5)
{
state = 0;
showCurrentMenu();
menus[0].setSelectedIndex(savedSelection);
}
}
else if (event[0] == 1)
{
heads = MathUtil.nextRandom() >= 50;
headsAnimation.setFrame(0);
tailsAnimation.setFrame(0);
// Choice 0 leads to 2 or 3, choice 1 to 4 or 5, with the even state for heads.
if (event[1] == 0)
{
if (heads)
{
state = 2;
showCurrentMenu();
}
else
{
state = 3;
showCurrentMenu();
}
}
else if (heads)
{
state = 4;
showCurrentMenu();
}
else
{
state = 5;
showCurrentMenu();
}
}
}
else if ((state >= 2) && (state <= 5))
{
// Item 14 skips the animation and shows the result at once.
if ((event[0] == 0) && (event[1] == 14))
{
showResult();
}
}
else if ((state == 6) || (state == 7) || (state == 8) || (state == 9))
{
if ((event[0] == 0) && (event[1] == 1))
{
return 1;
}
}
}
// the result is shown once the coin animation reaches its last frame
if ((state >= 2) && (state <= 5))
{
if (heads)
{
if (headsAnimation.getFrame() == headsAnimation.getFrameCount() - 1)
{
showResult();
}
}
else if (tailsAnimation.getFrame() == tailsAnimation.getFrameCount() - 1)
{
showResult();
}
}
return 0;
}

private static void showResult()
{
int won = 0;
int headsShown = 1;
// States 3 and 5 are the tails tosses, so they lead to the tails result menus 7 and 9.
if ((state == 3) || (state == 5))
{
headsShown = 0;
}
// the first choice wins on heads, the second on tails
if ((heads) && (state == 2))
{
won = 1;
}
else if ((!heads) && (state == 5))
{
won = 1;
}
int next;
MenuList menu;
if (won != 0)
{
next = 7;
if (headsShown != 0)
{
next = 6;
}
menu = menus[next];
Battle.addMoney(bet);
menu.setTitle(ResourceLoader.format(ResourceLoader.getText(56), new String[] { "" + bet }), null, 3);
}
else
{
next = 9;
if (headsShown != 0)
{
next = 8;
}
menu = menus[next];
Battle.addMoney(-bet);
menu.setTitle(ResourceLoader.format(ResourceLoader.getText(57), new String[] { "" + bet }), null, 3);
}
int x = menu.width;
int y = menu.height;
menu.setPosition(x, y, false);
state = next;
showCurrentMenu();
}
}
