/*
 * Translates between a browser session and a line to a D3 server. Each browser action becomes a
 * reply string sent through the D3Communicator. processCommands then gathers the server's
 * answering commands, and processCommand turns each one into a line of JavaScript calling
 * shuttle_rx functions, which the caller hands back to the browser. setLine and then login must
 * come first, because the reply methods use theComms and login does the connect, the handshake and
 * the first batch of commands. lastDialogType, userName, quitMsg and the params vector are state
 * that processCommand writes and later calls read, so one instance carries one session.
 */
package Azure.RXBroker;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

// holds comm line and comms logic
public class WebClient {

    /**
     * Stays null until setLine is called. Every method except quit dereferences it without a
     * check, so setLine must come before login and the reply methods.
     */
    private D3Communicator theComms = null;
    /**
     * Replaced by command 11; the menu caption built for command 2 reads it, so a later 11 changes
     * later menu captions.
     */
    private String userName = "John Doe";
    private String filePath = "noname.txt";
    /**
     * Holds the code of the last dialog shown (the raw code token for 1, 2, 8, 9, 130 and 131, or
     * "mm" for the wizard). genericReply puts it in front of the user's answer so the server can
     * tell which dialog is being answered; while it is still empty the answer is sent as SEP plus
     * text.
     */
    private String lastDialogType = "";
    /**
     * Set to "Goodbye " plus the user name by command 11 and escaped into the JavaScript that quit
     * returns.
     */
    private String quitMsg = "GoodBye";
    /**
     * login writes 1 or 2 only when the server denies; it is left unchanged when a login succeeds
     * or times out.
     */
    public int status = 0; // 0 - connected, 1 - denied by password, 2 - denied by user.
    /**
     * Goes in front of each code line gathered by processCommands and in front of quit's code, but
     * not in front of the code login returns.
     */
    public String servicePrefix = "";
    /**
     * Holds the SEP-separated tokens of the command now being handled; token 0 is the numeric
     * command code. It is cleared and refilled on every processCommand call, so its contents only
     * last for the current command.
     */
    Vector<String> params = new Vector<String>(128, 128);
    /**
     * Copied from the result of login. When it is true, the next login disconnects the line before
     * connecting again.
     */
    public boolean logged_in = false;
    RXBroker parent;

    public WebClient(RXBroker parent) {
        this.parent = parent;
    }

    public void setLine(D3Communicator d) {
        theComms = d;
    }

    public D3Communicator getLine() {
        return theComms;
    }

    /**
     * Returns null if connecting or logging in on the line fails. Otherwise it returns the timeout
     * statement followed by the code for any commands that arrive after "logon successful" in the
     * same batch. A typical exchange: the server sends "hello" and gets hello SEP 1, sends "logon
     * please" and gets logon SEP user SEP password SEP 710, then sends "logon successful".
     */
    public String login(String uname, String pword) {

        // The timeout statement is added first, so even a denied or timed-out login returns a
        // non-null string holding it.
        StringBuffer theCode = new StringBuffer();

        // standard curtain server shuttle_rx code that sets timeout value.
        theCode.append("shuttle_rx.serviceTimeout = 300; // seconds of inactivity allowed by the server.\n");

        // connect
        if (logged_in) {
            theComms.disconnect();
        }
        // The non-short-circuit & means theComms.login() runs even when connect() returned false;
        // if either call returns false the method returns null.
        if (!(theComms.connect() & theComms.login())) {
            return null;
        }

        // negotiate login with d3
        RXBroker.addToLog("broker:(starting negotiation)");
        boolean done = false;
        boolean success = false; // login was successfull
        while (!done) {
            // Each pass waits for one batch of commands with a 25000 timeout. A null batch ends
            // the negotiation, whatever state it has reached.
            String cmdArr[] = theComms.getCommands_d(25000);
            if (cmdArr != null) {
                for (int i = 0; i < cmdArr.length; i++) {
                    String curCmd = cmdArr[i];
                    // The trailing EOC character is removed so the text can be compared with the
                    // fixed handshake strings below.
                    String cmd = Strings.stripFromEnd(curCmd, String.valueOf(RXConst.EOC));
                    RXBroker.addToLog(cmd);
                    if (cmd != null) {
                        if (cmd.equals("hello")) {
                            theComms.reply("hello" + RXConst.SEP + "1");
                        } else if (cmd.equals("logon please")) {
                            theComms.reply("logon" + RXConst.SEP + uname + RXConst.SEP + pword + RXConst.SEP + "710");
                        } else if (cmd.equals("logon successful")) {
                            // Setting done does not leave the for loop, so the commands after this
                            // one in the same batch still run and, now that success is true, go
                            // through processCommand.
                            success = true;
                            done = true;
                        } else if (cmd.equals("deny" + RXConst.SEP + "badpassw")) {
                            // A deny ends the loop with success still false, so logged_in becomes
                            // false while status records the reason.
                            status = 1; // bad password
                            done = true;
                        } else if (cmd.equals("deny" + RXConst.SEP + "baduser")) {
                            status = 2; // bad user
                            done = true;
                        } else if (success) {
                            String codeLine = processCommand(cmd);
                            if (codeLine != null) {
                                theCode.append(codeLine);
                                RXBroker.addToLog("broker > client " + codeLine);
                            }
                        }
                    }
                }
            } else {
                RXBroker.addToLog("broker:(no command from server after 5 seconds)" + theComms.dataWaiting.toString());
                done = true;
            }
        }
        RXBroker.addToLog("broker:(end of login negotiation)\n");
        // A timeout and a deny both leave logged_in false, so the next login skips the disconnect.
        logged_in = success;
        return theCode.toString();
    } // end of login method

    // decide what to do with a client command.
    public String processCommand(String curCmd) {

        if (curCmd != null) {
            params.clear();
            // StringTokenizer skips empty tokens, so an empty field between two SEP characters
            // disappears and the later fields move down one index.
            StringTokenizer stok = new StringTokenizer(curCmd, String.valueOf(RXConst.SEP), false);
            while (stok.hasMoreTokens()) {
                params.add(stok.nextToken());
            }
            // cmd keeps the code token as sent (for example "010"), while cmdIdx is its numeric
            // value (10). lastDialogType and the log messages use the text form.
            String cmd = params.get(0);
            int cmdIdx = Integer.parseInt(cmd);

            switch (cmdIdx) {
                case (1): { // 1x Auto dispatch a message with reply
                    RXBroker.addToLog("server > broker [1] message dialog");
                    lastDialogType = cmd;
                    // Fields 1 to 3 (text, type, buttons) must be present; text is escaped and
                    // then passed through Strings.linedText.
                    String txt = Strings.linedText(jsText(params.get(1)), (byte) 13);
                    String type = jsText(params.get(2));
                    String buts = jsText(params.get(3));
                    // The header is optional; a command with only four tokens gets the fixed title
                    // "Shuttle RX".
                    String hdr = (params.size() > 4) ? jsText(params.get(4)) : "Shuttle RX";
                    return "shuttle_rx.messageDialog(\""
                            + txt + "\", \""
                            + type + "\", \""
                            + buts + "\", \""
                            + hdr + "\");\n";
                }
                case (2): { // 2x Auto dispatch a menu
                    RXBroker.addToLog("server > broker [2] menu dialog create / update");
                    lastDialogType = cmd;
                    String caption = jsText("Navigation by " + userName);
                    // The menu type is emitted as a bare JavaScript number, so it must parse as an
                    // int.
                    int type = Integer.parseInt(params.get(1));
                    String inf1 = jsText(params.get(2));
                    String inf2 = jsText(params.get(3));
                    String inf3 = jsText(params.get(4));
                    StringBuffer opts = new StringBuffer();
                    // Every option from field 5 onward is escaped and followed by '|'. For
                    // example, fields "Open" and "Close" give "Open|Close|", with a trailing bar.
                    for (int i = 5; i < params.size(); i++) {
                        opts.append(jsText(params.get(i)) + '|');
                    }
                    String options = opts.toString();
                    return "shuttle_rx.menuDialog(\""
                            + caption + "\", "
                            + type + ", \""
                            + inf1 + "\", \""
                            + inf2 + "\", \""
                            + inf3 + "\", \""
                            + options + "\");\n";
                }
                // These codes are only logged; break falls through to the final return null, so
                // nothing is sent to the browser or the server.
                case (3): // parse error
                case (4): // Auto Dispatch list item details in /messenger
                case (70): // Permit hide
                case (72): // cancel deferred open form
                case (73): // deferred open form
                case (103): // ^G call
                case (105): // set focus to a form
                case (106): // Save onfocus data
                case (107): // Hide commpad & enable current form
                case (122): // get browse selection
                case (124): // erase last focus data
                case (125): // erase last focus data then set focus back
                case (133): // ^G -> command call_end
                case (139): // cancel deferred open
                case (140): // deferred open
                    RXBroker.addToLog("server > broker [" + cmd + "] ignorable");
                    break;
                case (5): {  // end session (quit)
                    RXBroker.addToLog("server > broker [5] goodbye");
                    String name = jsText(params.get(1));
                    return "shuttle_rx.goodbye(\"" + name + "\");\n";
                }
                // Codes 6 and 34 put each field after the code on its own line. The text goes
                // through Strings.wrapDeLimitAndBreak rather than jsText, and the log entry reads
                // [6] for both codes.
                case 6:  // message from server (text file 4 laff time)
                case 34: {
                    StringBuffer msg = new StringBuffer();
                    for (int i = 1; i < params.size(); i++) {
                        msg.append(params.get(i) + '\n');
                    }
                    RXBroker.addToLog("server > broker [6] display doc text ");
                    return "shuttle_rx.displayText(\""
                            + Strings.wrapDeLimitAndBreak(msg.toString()) + "\");\n";
                }
                case (8): {  // password dialog
                    RXBroker.addToLog("server > broker [8] password dialog");
                    lastDialogType = cmd;
                    // build java code 2 show password dialog
                    String caption = "Password";
                    String text = jsText(params.get(1));
                    return "shuttle_rx.userInput(\"" + caption + "\",\"" + text + "\", true);\n";
                }
                case (9): {  // input dialog
                    RXBroker.addToLog("server > broker [9] user input dialog");
                    lastDialogType = cmd;
                    // build java code 2 show dialog
                    String caption = jsText(params.get(1));
                    String text = jsText(params.get(2));
                    return "shuttle_rx.userInput(\"" + caption + "\",\"" + text + "\", false);\n";
                }
                case (10): {  // select list
                    RXBroker.addToLog("server > broker [10] select from list");
                    // Field 9 selects the mode: "2" means multi-select and any other value means
                    // single-select. A "?" in field 1 or field 2 is replaced with default wording,
                    // and the command needs at least ten tokens.
                    String type = params.get(9);
                    String capt = ((type.equals("2")) ? "MULTI SELECT: " : "SINGLE SELECT: ") + (params.get(1).equals("?") ? "Please Select Now -" : params.get(1));
                    String msg = params.get(2).equals("?") ? "Items -" : params.get(2);
                    StringBuffer adder = new StringBuffer();
                    // The list items from field 10 on are joined again with SEP, and the last one
                    // is followed by a space; for items X and Y this gives X SEP Y and a space.
                    // SEP is also passed as the last argument so the client can split the list.
                    for (int idx = 10; idx < params.size(); idx++) {
                        adder.append(params.get(idx) + ((idx < params.size() - 1) ? RXConst.SEP : ' '));
                    }
                    String opts = adder.toString();
                    // The type is parsed again here, so a non-numeric field 9 throws
                    // NumberFormatException after the captions are built.
                    return "shuttle_rx.selectFromList(" + Integer.parseInt(type) + ",\"" + Strings.deLimit(capt) + "\",\"" + Strings.deLimit(msg) + "\",\"" + Strings.deLimit(opts) + "\",\"" + RXConst.SEP + "\");\n";
                }
                case (11): {  // Assign user name, etc.
                    RXBroker.addToLog("server > broker [11] session params");
                    // The name is stored unescaped and only escaped where it is emitted; the
                    // JavaScript argument here is single-quoted, which jsText also escapes.
                    userName = params.get(1);
                    quitMsg = "Goodbye " + userName;
                    return "shuttle_rx.setUser('" + jsText(userName) + "');\n";
                }
                case (12): // Screen create
                case (13):
                case (14):
                case (15):
                case (16):
                case (17): {
                    // The screen number is the offset from 12, so code 14 logs screen 2. newScreen
                    // receives the whole raw command, code included, not the parsed params.
                    String scr = String.valueOf(cmdIdx - 12);
                    RXBroker.addToLog("server > broker [12..17] create screen command (screen " + scr + ")");
                    return newScreen(curCmd);
                }
                case (21): // Screen paint / update
                case (22):
                case (23):
                case (24):
                case (25):
                case (26): {
                    // The same offset scheme applies from 21, so codes 21 to 26 log screens 0 to 5
                    // and updateScreen receives the raw command.
                    String scr = String.valueOf(cmdIdx - 21);
                    RXBroker.addToLog("server > broker [21..26] update screen command (screen " + scr + ")");
                    return updateScreen(curCmd);
                }
                case (30): { // Disable current form
                    RXBroker.addToLog("server > broker [30] disable current screen");
                    return "shuttle_rx.disableCurrentScreen();\n";
                }
                case 31: { // unload current form
                    RXBroker.addToLog("server > broker [31] unload current screen");
                    return "shuttle_rx.unloadCurrentScreen();\n";
                }
                case (32): { // Enable current form
                    RXBroker.addToLog("server > broker [32] enable current screen");
                    return "shuttle_rx.enableCurrentScreen();\n";
                } // (33 & 74): Auto focus in a field in a form in the screen manager
                // Codes 74 and 33 produce the same focus call: field 1 is the form and field 2 the
                // object.
                case (74):
                case (33): { // set focus to field (xx.yyy)
                    RXBroker.addToLog("server > broker [74/33] set focus (" + cmdIdx + ")");
                    String form = jsText(params.get(1));
                    String obj = jsText(params.get(2));
                    return "shuttle_rx.focusFormField(\"" + form + "\",\"" + obj + "\");\n";
                }
                case (36): { // re init server parms
                    RXBroker.addToLog("server > broker [36] restart");
                    // The server gets "restart" straight back, and no JavaScript is produced.
                    theComms.reply("restart");
                    break;
                }
                case (37): { // erase last focus data
                    RXBroker.addToLog("server > broker [37] forget last focus data (currently ignored)");
                    break;
                }
                case (45): { // set focus form then disable form
                    RXBroker.addToLog("server > broker [45] set focus then disable form");
                    String form = jsText(params.get(1));
                    String obj = jsText(params.get(2));
                    // Unlike 33 and 74, this adds a third argument, true, to the focus call.
                    return "shuttle_rx.focusFormField(\"" + form + "\",\"" + obj + "\", true);\n";
                }
                // All six group-form and browse-field codes produce the same gfProcess call, so
                // the client handles them alike.
                case (46): // Deferred open group form
                case (47): // IMediately open group form
                case (48): // Deferred open browse field
                case (49): // IMediately open browse field
                case (50): // initialise fields
                case (51): { // IMediately open form
                    // force the forms to be gone through
                    return "shuttle_rx.gfProcess();\n";
                }
                // An empty string is not null, so processCommands still adds servicePrefix and
                // logs a client line for codes 55 to 63, while null-returning codes add nothing.
                case (55): {
                    // copy visual / field properties
                    return "";
                }
                case (56): {
                    return "";
                }
                case (57): {
                    return "";
                }
                case (58): // move visual property
                case (59): // move value associations
                case (60): // move template number
                case (61): // move comment
                case (62): // move grid child
                case (63): {
                    return "";
                }
                case (68): { // ignore hide via rx
                    RXBroker.addToLog("server > broker [68] ignore hide");
                    break;
                }
                case (69): { // don't ignore hide via rx
                    RXBroker.addToLog("server > broker [69] dont ignore hide");
                    break;
                }
                case (71): { // sync input
                    RXBroker.addToLog("server > broker [71] sync input / flush");
                    // This answers the sync request with "flush" and produces no JavaScript.
                    theComms.reply("flush");
                    break;
                }
                case (76): {
                    RXBroker.addToLog("server > broker [76] set focus after keychange");
                    String form = jsText(params.get(1));
                    // The object name is the first character of field 2 joined with field 3 passed
                    // through Strings.lPad with '0' and 3.
                    String obj = jsText(params.get(2).charAt(0) + Strings.lPad(params.get(3), '0', 3));
                    return "shuttle_rx.focusFormField(\"" + form + "\",\"" + obj + "\");\n";
                }
                case (79): { // Show / Hide progress window ; mssg->{BSV8} 1=new,2=change,0=end iff progress ... @(18)<N><> row desc pairs
                    RXBroker.addToLog("server > broker [79] Show / Hide progress window");
                    String progress = jsText(params.get(3));
                    // Field 1 is the row count, field 2 the column count, field 3 the progress
                    // text and field 4 the action. The rows are read from field 5 onward, so rows
                    // = 2 reads fields 5 and 6, and the command needs at least rows + 5 tokens.
                    int rows = Integer.parseInt(params.get(1));
                    int cols = Integer.parseInt(params.get(2));
                    int action = Integer.parseInt(params.get(4));
                    StringBuffer stbr = new StringBuffer();
                    for (int ri = 5; ri < (rows + 5); ri++) { // advance through od'd rows
                        stbr.append(params.get(ri) + "<br>");
                    }
                    String text = jsText(stbr.toString());
                    // Columns are passed before rows, so the order of arguments differs from the
                    // order of fields.
                    return "shuttle_rx.showHideProgress(" + cols + "," + rows + ",\"" + progress + "\"," + action + ",\"" + text + "\");\n";
                }
                case (98): { // enable mail icon
                    RXBroker.addToLog("server > broker [98] mail icon update - have mail");
                    break;
                }
                case (99): { // disable mail icon
                    RXBroker.addToLog("server > broker [99] mail icon update - don't have mail");
                    break;
                }
                case (102): { // read client install path Read $MV.RUN (timecard) inlrun("00EDDX0.WEB.EXE RUN","",ERR) -1 -> EXIT call
                    RXBroker.addToLog("server > broker [102] read client install path");
                    // The server's path query gets the fixed answer "none".
                    theComms.reply("qry-mypath" + RXConst.SEP + "none");
                    break;
                }
                case (104): { // MS agent active query ; mssg->{BSV8} ? (CHARSET 7 '8/12'..'8/13')
                    RXBroker.addToLog("server > broker [104] ms agent active query");
                    // The reply repeats the query code 104 with "n".
                    theComms.reply("104" + RXConst.SEP + "n");
                    break;
                }
                case (109): { // version query
                    // Return the server version - (XX.YY) & Any rx functionality upgrades
                    // or feature disablers - (Feature Optional WHERE Functionality)
                    theComms.reply("version7.10" + RXConst.SEP + "1");
                    break;
                }
                case (110): { // wizard
                    RXBroker.addToLog("server > broker [110] wizard dialog");
                    // Setting "mm" makes a later genericReply send the wizard answer as mm SEP
                    // answer.
                    lastDialogType = "mm"; // this is currently the only type of ws_reply - i think.
                    String caption = jsText(params.get(1));
                    String vpath = jsText(params.get(2));

                    String msg = Strings.linedText(jsText(params.get(3)), (byte) 23);

                    // Field 4 gives the number of options, which are read from fields 5 to 4 +
                    // lim; the trailing '|' added in the loop is then removed before the other
                    // Strings helpers run.
                    int lim = Integer.parseInt(params.get(4));
                    StringBuffer opts = new StringBuffer();
                    for (int i = 0; i < lim; i++) {
                        opts.append(params.get(5 + i) + '|');
                    }
                    String options = Strings.deLimitAndBreak(Strings.clean(Strings.stripFromEnd(opts.toString(), "|")));
                    return "shuttle_rx.wizardDialog(\""
                            + caption + "\", \""
                            + vpath + "\", \""
                            + msg + "\", \""
                            + options + "\");\n";
                }
                case 121: 	// 124x start: Request back field value
                case (123): { // 124x end: Request back field value
                    RXBroker.addToLog("server > broker [121/123] query field value (" + cmdIdx + ")");
                    // 121 maps to "t" and 123 to "m"; queryField maps them back when the browser
                    // answers. Field 1 is the index and field 2 the form, so they are read out of
                    // order.
                    String type = (cmdIdx == 121) ? "t" : "m";
                    String form = jsText(params.get(2));
                    String index = jsText(params.get(1));
                    return "shuttle_rx.queryField(\"" + type + "\",\"" + form + "\",\"" + index + "\");\n";
                }
                case (126): { // hide menu form
                    RXBroker.addToLog("server > broker [126] hide menu form");
                    return "shuttle_rx.hideMenuForm();\n";
                }
                case (127): { // show menu form
                    RXBroker.addToLog("server > broker [127] show menu form");
                    return "shuttle_rx.showMenuForm();\n";
                }
                case (128): { // get client version
                    theComms.reply("128" + RXConst.SEP + "xxx");
                    break;
                }
                case (130): { // Did you know dialog
                    RXBroker.addToLog("server > broker [130] did you know dialog");
                    lastDialogType = cmd;
                    String msg = "";
                    for (int i = 1; i < params.size(); i++) {
                        // Each field is escaped and ended with '\r', and the joined text is then
                        // passed to Strings.linedText.
                        msg += jsText(params.get(i)) + '\r';
                    }
                    msg = Strings.linedText(msg, (byte) 13);
                    return "shuttle_rx.didYouKnowDialog('Did you know?', 'That', \"" + msg + "\");\n";
                }
                case (131): {  // Community dialog
                    RXBroker.addToLog("server > broker [131] community dialog");
                    lastDialogType = cmd;
                    // build java code 2 show dialog
                    String msg = Strings.linedText(jsText(params.get(1)), (byte) 13);
                    return "shuttle_rx.communityDialog('Community', 'Community Message', \"" + msg + "\");\n";
                }
                case (132): { // advise file path
                    //redefine file path
                    RXBroker.addToLog("server > broker [132] advise file path");
                    // The path is stored unescaped and produces no JavaScript.
                    filePath = params.get(1);
                    break;
                }
                case (134): { // query can broker (2 turn ob)
                    RXBroker.addToLog("server > broker [134] query canbroker - returning no");
                    // The server is told "n" for this query, and nothing reaches the browser.
                    theComms.reply("134" + RXConst.SEP + "n");
                    break;
                }
                case (135): {
                    RXBroker.addToLog("server > broker [6] clear doc text");
                    // Sends an empty string to displayText, which replaces the text shown for
                    // codes 6 and 34.
                    return "shuttle_rx.displayText(\"\");\n";
                }
                case (142): { // xx Show current Option
                    // Without a field 1 this falls to the final return null; the same guard
                    // applies to 143.
                    if (params.size() > 1) {
                        RXBroker.addToLog("server > broker [142] Selected Option >" + params.get(1));
                        return "shuttle_rx.status.setOption(\"" + jsText(params.get(1)) + "\");\n";
                    }
                    break;
                }
                case (143): { // xx Show current BM
                    if (params.size() > 1) {
                        RXBroker.addToLog("server > broker [143] Business Module Selected >" + params.get(1));
                        return "shuttle_rx.status.setBusinessModule(\"" + jsText(params.get(1)) + "\");\n";
                    }
                    break;
                }
                // Any other code is shown in the browser as an alert listing its fields, for
                // example "1) a\r2) b\r", and the same list is written to the log first.
                default: { // display unknown command to user
                    RXBroker.addToLog("server > broker [" + cmd + "] UNKNOWN =-=-=-=-=-=-=-=-=-=-=-=-=-=-");
                    String msg = "";
                    for (int i = 1; i < params.size(); i++) {
                        msg += (String.valueOf(i) + ") " + params.get(i) + '\r');
                    }
                    RXBroker.addToLog(msg);
                    msg = Strings.wrapDeLimitAndBreak(msg);
                    return "alert(\"" + msg + "\");\n";
                }
            }
        }
        return null;
    }

    // wait for commands and process them - return js returned from process
    public String processCommands() {
        // Holds the raw text of the last command handled, not its code. It starts empty and is
        // only ever given non-null values, so the null test below never fails.
        String lastCodeLine = "";
        StringBuffer theCode = new StringBuffer();
        boolean done = false;
        while (!done) {
            // hasReplied is called once before each wait and its result is discarded; whether it
            // changes any state depends on D3Communicator.
            theComms.hasReplied();
            String cmdArr[] = theComms.getCommands(25000);
            if (cmdArr != null) { // Server has replied
                for (int i = 0; i < cmdArr.length; i++) {
                    String curCmd = cmdArr[i];
                    if (curCmd != null && lastCodeLine != null) {
                        // A command identical to the one just handled is skipped, even across
                        // batches within this call. For example, the batch 32, 32, 30 handles 32
                        // once and then 30.
                        if (!curCmd.equals(lastCodeLine)) {
                            String codeLine = processCommand(curCmd);
                            lastCodeLine = curCmd;
                            if (codeLine != null) {
                                theCode.append(servicePrefix + codeLine);
                                RXBroker.addToLog("broker > client " + codeLine);
                            }
                        }
                    }
                }
            }
            if (!theComms.hasReplied()) {
                done = true;
            }
        }
        return theCode.toString();
    }

    /**
     * Rewrites the communication log as HTML: each SEP, EOC, LOU or LIN character closes an xmp
     * element, shows a colored label and opens an inline xmp again. The output therefore assumes
     * the caller has opened an xmp element around it, and other characters are copied unchanged.
     */
    public String getComsLog() {
        String coms = theComms.getComLog();
        StringBuffer resp = new StringBuffer();
        for (int i = 0; i < coms.length(); i++) {
            char tc = coms.charAt(i);
            switch (tc) {
                case (RXConst.SEP): {
                    resp.append("</xmp><span style=\"color:green\">[SEP]</span><xmp style=\"display:inline\">");
                    break;
                }
                case (RXConst.EOC): {
                    resp.append("</xmp><span style=\"color:red\">[EOC]</span><xmp style=\"display:inline\">");
                    break;
                }
                case (RXConst.LOU): {
                    resp.append("</xmp><span style=\"color:navy\">[LOU]</span><xmp style=\"display:inline\">");
                    break;
                }
                case (RXConst.LIN): {
                    resp.append("</xmp><span style=\"color:blue\">[LIN]</span><xmp style=\"display:inline\">");
                    break;
                }
                default: {
                    resp.append(tc);
                    break;
                }
            }
        }
        return resp.toString();
    }

    /**
     * The answer goes out prefixed by the code of the last dialog shown, and the server's
     * follow-up commands are returned as JavaScript.
     */
    public String genericReply(String what) {
        theComms.reply(lastDialogType + RXConst.SEP + what);
        return processCommands();
    }

    public String quit() {
        // This is the only method that checks theComms for null, so quit works before setLine. It
        // sends "quit" but does not wait for commands.
        if (theComms != null) {
            theComms.reply("quit");
        }
        // This statement gets servicePrefix but, unlike the processCommand output, no trailing
        // newline.
        return servicePrefix + "shuttle_rx.quit('" + jsText(quitMsg) + "');";
    }

    public String menuItemSelected(String which) {
        // The menu choice is sent as given, without a code prefix.
        theComms.reply(which);
        return processCommands();
    }

    // tb req
    public String toolButtonPressed(String which, String key) {
        // This sends pi, SEP, a space and the button, then SEP and the key.
        theComms.reply("pi" + RXConst.SEP + " " + which + RXConst.SEP + key);
        return processCommands();
    }

    // screenmgr req stmnt
    public String queryField(HttpServletRequest req) {
        // A missing type parameter makes this throw NullPointerException, and an empty one makes
        // charAt throw.
        char type = req.getParameter("type").charAt(0);
        String rep = "x_x";
        // Newlines in the value become SEP, so a value of several lines reaches the server as
        // separate fields.
        String value = Strings.replace(req.getParameter("value"), "\n", String.valueOf(RXConst.SEP));
        // 'm' answers with 123 and 't' with 121, matching the types that processCommand produced
        // for those codes; any other type sends the code "x_x".
        switch (type) {
            case ('m'): {
                rep = "123";
                break;
            }
            case ('t'): {
                rep = "121";
                break;
            }
        }
        theComms.reply(rep + RXConst.SEP + value);
        return processCommands();
    }

    public String quitScreen() {
        // This sends the fixed reply "031" SEP "1" for leaving the current screen.
        theComms.reply("031" + RXConst.SEP + "1");
        return processCommands();
    }

    public String saveScreen(HttpServletRequest req) {
        // Request parameters a and b follow the code save and the field "*".
        theComms.reply("save" + RXConst.SEP + "*" + RXConst.SEP + req.getParameter("a") + RXConst.SEP + req.getParameter("b"));
        return processCommands();
    }

    public String singleFocus(HttpServletRequest req) {
        theComms.reply("gf" + RXConst.SEP + req.getParameter("a") + RXConst.SEP + req.getParameter("b") + RXConst.SEP + req.getParameter("c"));
        return processCommands();
    }

    /**
     * Two gf replies are made one after the other, each followed by its own processCommands, and
     * the two results are joined in that order. Parameters d, e and f build the second reply.
     */
    public String doubleFocus(HttpServletRequest req) {
        theComms.reply("gf" + RXConst.SEP + req.getParameter("a") + RXConst.SEP + req.getParameter("b") + RXConst.SEP + req.getParameter("c"));
        String resp1 = processCommands();
        theComms.reply("gf" + RXConst.SEP + req.getParameter("d") + RXConst.SEP + req.getParameter("e") + RXConst.SEP + req.getParameter("f"));
        String resp2 = processCommands();
        return resp1 + resp2;
    }

    public String gridFunc(HttpServletRequest req) {
        // Values 1 to 6 send "039g" to "044g" with the tr parameter. Any other value sends
        // nothing, yet processCommands still waits for the server.
        int idx = Integer.parseInt(req.getParameter("idx"));
        switch (idx) {
            case (1): {
                theComms.reply("039g" + RXConst.SEP + req.getParameter("tr"));
                break;
            }
            case (2): {
                theComms.reply("040g" + RXConst.SEP + req.getParameter("tr"));
                break;
            }
            case (3): {
                theComms.reply("041g" + RXConst.SEP + req.getParameter("tr"));
                break;
            }
            case (4): {
                theComms.reply("042g" + RXConst.SEP + req.getParameter("tr"));
                break;
            }
            case (5): {
                theComms.reply("043g" + RXConst.SEP + req.getParameter("tr"));
                break;
            }
            case (6): {
                theComms.reply("044g" + RXConst.SEP + req.getParameter("tr"));
                break;
            }
        }
        return processCommands();
    }

    public String selectResponse(String items) {
        // The selected items go out under code "010", matching command 10.
        theComms.reply("010" + RXConst.SEP + items);
        return processCommands();
    }

    /**
     * The raw command, code included, goes through Strings.deLimitAndBreak, and SEP is passed so
     * the client can split it; unlike most statements it has no trailing newline.
     */
    private String newScreen(String params) { // 17+
        return "shuttle_rx.newScreen(\"" + Strings.deLimitAndBreak(params) + "\", \"" + RXConst.SEP + "\");";
    }

    private String updateScreen(String params) { // 27+
        return "shuttle_rx.updateScreen(\"" + Strings.deLimitAndBreak(params) + "\", \"" + RXConst.SEP + "\");";
    }

    // escape text for use inside a quoted JavaScript string literal
    private static String jsText(String s) {
        // A null input comes back as null, and string concatenation in the callers then writes it
        // as the text "null".
        if (s == null) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\'': out.append("\\'"); break;
                case '<': out.append("\\u003c"); break;
                case '>': out.append("\\u003e"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * Logs each token with its index, between two empty log lines.
     */
    private void displayParams(Vector<String> params) {
        RXBroker.addToLog("");
        for (int i = 0; i < params.size(); i++) {
            RXBroker.addToLog(String.valueOf(i) + ") " + params.get(i));
        }
        RXBroker.addToLog("");
    }
}
