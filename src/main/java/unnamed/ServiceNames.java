/*
 * Holds static label tables for the messaging screens: service display names and the login-ID
 * prompt for each, contact sort and notification choices, canned auto-replies and several wordings
 * of presence states. idLabels and serviceNames are parallel, so one index gives a service and the
 * prompt for its ID. statusLabels, statusLabelsShort and statusLabelsSignIn start at offline,
 * while statusLabelsCompact starts at online, so its indices run one lower.
 */
package unnamed;

public final class ServiceNames {

    static final String[] idLabels = {
        "Username", "Windows Live ID", "Yahoo! ID",
        "Google Account", "Your email address in Facebook",
        "Your email address in MySpace", "Screen Name",
        "ICQ Number", "Sametime ID", "QQ#",
    };

    static final String[] serviceNames = {
        "Postline IM", "Windows Live Messenger", "Yahoo! Messenger",
        "Google Talk", "Facebook", "MySpace IM", "AOL Instant Messenger",
        "ICQ", "Lotus Sametime", "I'M QQ (α)",
    };

    static final String[] serviceNamesAlt = loadServiceNamesAlt();

    static final String[] idTypes = {"ID", "Nickname"};

    static final String[] sortModes = {"By Status", "Alphabetically", "By Service"};

    static final String[] notifyModes = {"Online/Offline", "All Status Changes"};

    /**
     * Several replies end in a space so text can follow, such as a place after the meeting line.
     */
    static final String[] autoReplies = {
        "Hi, How are you doing?",
        "Please wait a while.. ",
        "In a meeting now, talk to you later ",
        "Driving now, chat with you later.. ",
        "On call now, get back to you soon ",
        "I'll get back to you as soon as possible ",
        "Urgent, please reply ASAP ",
        "Check this out! ",
        "I'll be right there, meet you at ",
        "Bye, talk to you later! ",
        "Please call me ",
        "Busy right now, brb ",
    };

    static final String onlineStates[] = {"Offline", "Online"};
    /**
     * Away appears at both index 2 and index 5.
     */
    static final String statusLabels[] = {
        "Offline", "Available", "Away",
        "Free for chat", "Do not disturb", "Away", "Status no 6",
    };
    static final String statusLabelsShort[] = {"Offline", "Online", "Away", "Free", "Do not disturb", "Not here", "",};
    static final String statusLabelsSignIn[] = {
        "Offline/Sign out", "Online/Sign In",
        "Away", "Free", "Busy", "Idle", "",
    };
    static final String statusLabelsCompact[] = {"Online", "Away", "Free", "Do not disturb", "Not here"};

    /**
     * Runs once from the static initialiser; serviceNamesAlt receives the two-element array
     * returned.
     */
    static String[] loadServiceNamesAlt() {
        String[] result = {"Postline Instant Messenger",
            "Live Messenger and MSN Service ",
            "Yahoo! Messenger", "Google Talk", "Facebook Chat Messenger",
            "MySpace Instant Messenger", "AOL Instant Messenger",
            "ICQ", "IBM Lotus Sametime IM", "QQ IM Alpha"};
        return new String[]{"Online/Offline", "Group"};
    }
}
