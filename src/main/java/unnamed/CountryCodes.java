/*
 * Builds one shared table when the class is initialized, pairing integer telephone country codes
 * with country or region names. It exposes the table through a static accessor and a static lookup
 * by code. The static block creates the instance, stores it in a private static field and fills it
 * through the inherited put, so the table is complete before getInstance or getCountryName can
 * run. Lookups pass a boxed Integer key to the inherited get, and getCountryName casts the result
 * to String. Keys are matched as exact whole numbers; no prefix or longest-match search is done
 * here.
 */
package unnamed;

/**
 * Extends Preferences to reuse its put and get for storage, and declares no instance state of its
 * own. The static block is the only place in this class that creates an object of it, and every
 * entry below goes into that one object.
 */
public final class CountryCodes extends Preferences {
    /**
     * Assigned inside the first statement of the static block, where the parenthesised assignment
     * both stores the new object and serves as the target of the first put; every later put reads
     * it back from here. The JVM finishes the static block before any static method of the class
     * runs, so getInstance never sees this unset.
     */
    private static CountryCodes instance;

    static {
        (CountryCodes.instance = new CountryCodes()).put(new Integer(1), "United States/Canada");
        // Code 7 is put twice, here with Kazakhstan and on the next line with Russia.
        // getCountryName(7) returns a single String, and which name it is depends on how the
        // inherited put treats a key that is already present; if put replaces the value, the later
        // call wins and 7 gives Russia.
        CountryCodes.instance.put(new Integer(7), "Kazakhstan");
        CountryCodes.instance.put(new Integer(7), "Russia");
        CountryCodes.instance.put(new Integer(20), "Egypt");
        CountryCodes.instance.put(new Integer(27), "South Africa");
        CountryCodes.instance.put(new Integer(30), "Greece");
        CountryCodes.instance.put(new Integer(31), "Netherlands");
        CountryCodes.instance.put(new Integer(32), "Belgium");
        CountryCodes.instance.put(new Integer(33), "France");
        CountryCodes.instance.put(new Integer(34), "Spain");
        CountryCodes.instance.put(new Integer(36), "Hungary");
        CountryCodes.instance.put(new Integer(39), "Italy");
        CountryCodes.instance.put(new Integer(40), "Romania");
        CountryCodes.instance.put(new Integer(41), "Switzerland");
        CountryCodes.instance.put(new Integer(43), "Austria");
        CountryCodes.instance.put(new Integer(44), "United Kingdom");
        // Second put for 44, after United Kingdom. As with 7, the name returned for 44 follows the
        // inherited put's handling of a repeated key, so swapping these two lines can change what
        // callers see.
        CountryCodes.instance.put(new Integer(44), "Great Britain");
        CountryCodes.instance.put(new Integer(45), "Denmark");
        CountryCodes.instance.put(new Integer(46), "Sweden");
        CountryCodes.instance.put(new Integer(47), "Norway");
        CountryCodes.instance.put(new Integer(48), "Poland");
        CountryCodes.instance.put(new Integer(49), "Germany");
        CountryCodes.instance.put(new Integer(51), "Peru");
        CountryCodes.instance.put(new Integer(52), "Mexico");
        CountryCodes.instance.put(new Integer(53), "Cuba");
        CountryCodes.instance.put(new Integer(54), "Argentina");
        CountryCodes.instance.put(new Integer(55), "Brazil");
        CountryCodes.instance.put(new Integer(56), "Chile");
        CountryCodes.instance.put(new Integer(57), "Colombia");
        CountryCodes.instance.put(new Integer(58), "Venezuela");
        CountryCodes.instance.put(new Integer(60), "Malaysia");
        CountryCodes.instance.put(new Integer(61), "Australia");
        CountryCodes.instance.put(new Integer(62), "Indonesia");
        CountryCodes.instance.put(new Integer(63), "Philippines");
        CountryCodes.instance.put(new Integer(64), "New Zealand");
        CountryCodes.instance.put(new Integer(65), "Singapore");
        CountryCodes.instance.put(new Integer(66), "Thailand");
        CountryCodes.instance.put(new Integer(81), "Japan");
        CountryCodes.instance.put(new Integer(82), "Korea");
        CountryCodes.instance.put(new Integer(84), "Vietnam");
        CountryCodes.instance.put(new Integer(86), "China");
        CountryCodes.instance.put(new Integer(90), "Turkey");
        CountryCodes.instance.put(new Integer(91), "India");
        CountryCodes.instance.put(new Integer(92), "Pakistan");
        CountryCodes.instance.put(new Integer(93), "Afghanistan");
        CountryCodes.instance.put(new Integer(94), "Sri Lanka");
        CountryCodes.instance.put(new Integer(95), "Myanmar");
        CountryCodes.instance.put(new Integer(98), "Iran");
        // Three-digit codes are plain integers like the shorter ones, so 212 and 21 are unrelated
        // keys. No entry is put for 21, so getCountryName(21) has nothing to find, even though 212
        // and 213 start with those digits.
        CountryCodes.instance.put(new Integer(212), "Morocco");
        CountryCodes.instance.put(new Integer(213), "Algeria");
        CountryCodes.instance.put(new Integer(216), "Tunisia");
        CountryCodes.instance.put(new Integer(218), "Libya");
        CountryCodes.instance.put(new Integer(220), "Gambia");
        CountryCodes.instance.put(new Integer(221), "Senegal");
        CountryCodes.instance.put(new Integer(222), "Mauritania");
        CountryCodes.instance.put(new Integer(223), "Mali");
        CountryCodes.instance.put(new Integer(224), "Guinea");
        CountryCodes.instance.put(new Integer(225), "Cote d'Ivoire");
        CountryCodes.instance.put(new Integer(226), "Burkina Faso");
        CountryCodes.instance.put(new Integer(227), "Niger");
        CountryCodes.instance.put(new Integer(228), "Togolese Republic");
        CountryCodes.instance.put(new Integer(229), "Benin");
        CountryCodes.instance.put(new Integer(230), "Mauritius");
        CountryCodes.instance.put(new Integer(231), "Liberia");
        CountryCodes.instance.put(new Integer(232), "Sierra Leone");
        CountryCodes.instance.put(new Integer(233), "Ghana");
        CountryCodes.instance.put(new Integer(234), "Nigeria");
        CountryCodes.instance.put(new Integer(235), "Chad");
        CountryCodes.instance.put(new Integer(236), "Central African Republic");
        CountryCodes.instance.put(new Integer(237), "Cameroon");
        CountryCodes.instance.put(new Integer(238), "Cape Verde");
        CountryCodes.instance.put(new Integer(239), "Sao Tome and Principe");
        CountryCodes.instance.put(new Integer(240), "Equatorial Guinea");
        CountryCodes.instance.put(new Integer(241), "Gabonese Republic");
        CountryCodes.instance.put(new Integer(242), "Congo");
        CountryCodes.instance.put(new Integer(243), "Congo, Democratic Republic");
        CountryCodes.instance.put(new Integer(244), "Angola");
        CountryCodes.instance.put(new Integer(245), "Guinea-Bissau");
        CountryCodes.instance.put(new Integer(246), "Diego Garcia");
        CountryCodes.instance.put(new Integer(247), "Ascension");
        CountryCodes.instance.put(new Integer(248), "Seychelles");
        CountryCodes.instance.put(new Integer(249), "Sudan");
        CountryCodes.instance.put(new Integer(250), "Rwandese Republic");
        CountryCodes.instance.put(new Integer(251), "Ethiopia");
        CountryCodes.instance.put(new Integer(252), "Somali Democratic Republic");
        CountryCodes.instance.put(new Integer(253), "Djibouti");
        CountryCodes.instance.put(new Integer(254), "Kenya");
        CountryCodes.instance.put(new Integer(255), "Tanzania");
        CountryCodes.instance.put(new Integer(256), "Uganda");
        CountryCodes.instance.put(new Integer(257), "Burundi");
        CountryCodes.instance.put(new Integer(258), "Mozambique");
        CountryCodes.instance.put(new Integer(260), "Zambia");
        CountryCodes.instance.put(new Integer(261), "Madagascar");
        CountryCodes.instance.put(new Integer(262), "Reunion");
        CountryCodes.instance.put(new Integer(263), "Zimbabwe");
        CountryCodes.instance.put(new Integer(264), "Namibia");
        CountryCodes.instance.put(new Integer(265), "Malawi");
        CountryCodes.instance.put(new Integer(266), "Lesotho");
        CountryCodes.instance.put(new Integer(267), "Botswana");
        CountryCodes.instance.put(new Integer(268), "Swaziland");
        CountryCodes.instance.put(new Integer(269), "Comoros Mayotte");
        CountryCodes.instance.put(new Integer(290), "Saint Helena");
        CountryCodes.instance.put(new Integer(291), "Eritrea");
        CountryCodes.instance.put(new Integer(297), "Aruba");
        CountryCodes.instance.put(new Integer(298), "Faroe Islands");
        CountryCodes.instance.put(new Integer(299), "Greenland");
        CountryCodes.instance.put(new Integer(350), "Gibraltar");
        CountryCodes.instance.put(new Integer(351), "Portugal");
        CountryCodes.instance.put(new Integer(352), "Luxembourg");
        CountryCodes.instance.put(new Integer(353), "Ireland");
        CountryCodes.instance.put(new Integer(354), "Iceland");
        CountryCodes.instance.put(new Integer(355), "Albania");
        CountryCodes.instance.put(new Integer(356), "Malta");
        CountryCodes.instance.put(new Integer(357), "Cyprus");
        CountryCodes.instance.put(new Integer(358), "Finland");
        CountryCodes.instance.put(new Integer(359), "Bulgaria");
        CountryCodes.instance.put(new Integer(370), "Lithuania");
        CountryCodes.instance.put(new Integer(371), "Latvia");
        CountryCodes.instance.put(new Integer(372), "Estonia");
        CountryCodes.instance.put(new Integer(373), "Moldova");
        CountryCodes.instance.put(new Integer(374), "Armenia");
        CountryCodes.instance.put(new Integer(375), "Belarus");
        CountryCodes.instance.put(new Integer(376), "Andorra");
        CountryCodes.instance.put(new Integer(377), "Monaco");
        CountryCodes.instance.put(new Integer(378), "San Marino");
        CountryCodes.instance.put(new Integer(379), "Vatican City State");
        CountryCodes.instance.put(new Integer(380), "Ukraine");
        CountryCodes.instance.put(new Integer(381), "Serbia and Montenegro");
        CountryCodes.instance.put(new Integer(385), "Croatia");
        CountryCodes.instance.put(new Integer(386), "Slovenia");
        CountryCodes.instance.put(new Integer(387), "Bosnia and Herzegovina");
        CountryCodes.instance.put(new Integer(389), "Macedonia");
        CountryCodes.instance.put(new Integer(420), "Czech Republic");
        CountryCodes.instance.put(new Integer(421), "Slovak Republic");
        CountryCodes.instance.put(new Integer(423), "Liechtenstein");
        CountryCodes.instance.put(new Integer(500), "Falkland Islands");
        CountryCodes.instance.put(new Integer(501), "Belize");
        CountryCodes.instance.put(new Integer(502), "Guatemala");
        CountryCodes.instance.put(new Integer(503), "El Salvador");
        CountryCodes.instance.put(new Integer(504), "Honduras");
        CountryCodes.instance.put(new Integer(505), "Nicaragua");
        CountryCodes.instance.put(new Integer(506), "Costa Rica");
        CountryCodes.instance.put(new Integer(507), "Panama");
        CountryCodes.instance.put(new Integer(508), "Saint Pierre and Miquelon");
        CountryCodes.instance.put(new Integer(509), "Haiti");
        CountryCodes.instance.put(new Integer(590), "Guadeloupe");
        CountryCodes.instance.put(new Integer(591), "Bolivia");
        CountryCodes.instance.put(new Integer(592), "Guyana");
        CountryCodes.instance.put(new Integer(593), "Ecuador");
        CountryCodes.instance.put(new Integer(594), "French Guiana");
        CountryCodes.instance.put(new Integer(595), "Paraguay");
        CountryCodes.instance.put(new Integer(596), "Martinique");
        CountryCodes.instance.put(new Integer(597), "Suriname");
        CountryCodes.instance.put(new Integer(598), "Uruguay");
        CountryCodes.instance.put(new Integer(599), "Netherlands Antilles");
        CountryCodes.instance.put(new Integer(670), "Timor-Leste");
        CountryCodes.instance.put(new Integer(672), "Australian External Territories");
        CountryCodes.instance.put(new Integer(673), "Brunei Darussalam");
        CountryCodes.instance.put(new Integer(674), "Nauru");
        CountryCodes.instance.put(new Integer(675), "Papua New Guinea");
        CountryCodes.instance.put(new Integer(676), "Tonga");
        CountryCodes.instance.put(new Integer(677), "Solomon Islands");
        CountryCodes.instance.put(new Integer(678), "Vanuatu");
        CountryCodes.instance.put(new Integer(679), "Fiji");
        CountryCodes.instance.put(new Integer(680), "Palau");
        CountryCodes.instance.put(new Integer(681), "Wallis and Futuna");
        CountryCodes.instance.put(new Integer(682), "Cook Islands");
        CountryCodes.instance.put(new Integer(683), "Niue");
        CountryCodes.instance.put(new Integer(684), "American Samoa");
        CountryCodes.instance.put(new Integer(685), "Samoa");
        CountryCodes.instance.put(new Integer(686), "Kiribati");
        CountryCodes.instance.put(new Integer(687), "New Caledonia");
        CountryCodes.instance.put(new Integer(688), "Tuvalu");
        CountryCodes.instance.put(new Integer(689), "French Polynesia");
        CountryCodes.instance.put(new Integer(690), "Tokelau");
        CountryCodes.instance.put(new Integer(691), "Micronesia");
        CountryCodes.instance.put(new Integer(692), "Marshall Islands");
        CountryCodes.instance.put(new Integer(850), "North Korea (DPR)");
        CountryCodes.instance.put(new Integer(852), "Hong Kong, China");
        CountryCodes.instance.put(new Integer(853), "Macau, China");
        CountryCodes.instance.put(new Integer(855), "Cambodia");
        CountryCodes.instance.put(new Integer(960), "Maldives");
        CountryCodes.instance.put(new Integer(961), "Lebanon");
        CountryCodes.instance.put(new Integer(962), "Jordan");
        CountryCodes.instance.put(new Integer(963), "Syrian Arab Republic");
        CountryCodes.instance.put(new Integer(964), "Iraq");
        CountryCodes.instance.put(new Integer(965), "Kuwait");
        CountryCodes.instance.put(new Integer(966), "Saudi Arabia");
        CountryCodes.instance.put(new Integer(967), "Yemen");
        CountryCodes.instance.put(new Integer(968), "Oman");
        CountryCodes.instance.put(new Integer(971), "United Arab Emirates");
        CountryCodes.instance.put(new Integer(972), "Israel");
        CountryCodes.instance.put(new Integer(973), "Bahrain");
        CountryCodes.instance.put(new Integer(974), "Qatar");
        CountryCodes.instance.put(new Integer(975), "Bhutan");
        CountryCodes.instance.put(new Integer(976), "Mongolia");
        CountryCodes.instance.put(new Integer(977), "Nepal");
        CountryCodes.instance.put(new Integer(992), "Tajikistan");
        CountryCodes.instance.put(new Integer(993), "Turkmenistan");
        CountryCodes.instance.put(new Integer(994), "Azerbaijani Republic");
        CountryCodes.instance.put(new Integer(995), "Georgia");
        CountryCodes.instance.put(new Integer(996), "Kyrgyz Republic");
        CountryCodes.instance.put(new Integer(998), "Uzbekistan");
        // Four-digit codes share the leading 1 with the United States/Canada entry but are
        // separate keys. getCountryName(1242) matches this line exactly and yields Bahamas, while
        // getCountryName(1) yields United States/Canada. A caller holding a full number must split
        // off the right code itself before calling, because nothing here tries longer or shorter
        // prefixes.
        CountryCodes.instance.put(new Integer(1242), "Bahamas");
        CountryCodes.instance.put(new Integer(1246), "Barbados");
        CountryCodes.instance.put(new Integer(1264), "Anguilla");
        CountryCodes.instance.put(new Integer(1268), "Antigua/Barbuda");
        CountryCodes.instance.put(new Integer(1284), "British Virgin Islands");
        CountryCodes.instance.put(new Integer(1345), "Cayman Islands");
        CountryCodes.instance.put(new Integer(1441), "Bermuda");
        CountryCodes.instance.put(new Integer(1473), "Grenada");
        CountryCodes.instance.put(new Integer(1649), "Turks & Caicos Islands");
        CountryCodes.instance.put(new Integer(1664), "Montserrat");
        CountryCodes.instance.put(new Integer(1784), "St. Vincent & Grenadines");
        // 1809 and 1829 are distinct keys carrying the same name, so here the table maps two codes
        // to one name. Lookups by code are unaffected, since each returns the name for its own
        // key.
        CountryCodes.instance.put(new Integer(1809), "Dominican Republic");
        CountryCodes.instance.put(new Integer(1829), "Dominican Republic");
        CountryCodes.instance.put(new Integer(1868), "Trinidad and Tobago");
        CountryCodes.instance.put(new Integer(1869), "St. Kitts and Nevis");
        CountryCodes.instance.put(new Integer(1876), "Jamaica");
        // These last four entries break the ascending order of the earlier ones. getCountryName
        // asks for one exact key per call, so it does not rely on the entries being sorted.
        CountryCodes.instance.put(new Integer(886), "Taiwan");
        CountryCodes.instance.put(new Integer(856), "Laos");
        CountryCodes.instance.put(new Integer(880), "Bangladesh");
        // Stored as 787, without the leading 1 that the Caribbean entries above carry. So
        // getCountryName(787) finds Puerto Rico, and getCountryName(1787) has no entry to find.
        CountryCodes.instance.put(new Integer(787), "Puerto Rico");
    }

    /**
     * Returns the single object filled by the static block, so every caller shares the same table.
     * Any change made to it through inherited methods is seen by all later lookups, including
     * those made through getCountryName.
     */
    public static CountryCodes getInstance() {
        return CountryCodes.instance;
    }

    /**
     * Accepts any int, including zero and negative values, none of which has an entry. For
     * example, getCountryName(49) yields Germany and getCountryName(44) yields whichever name the
     * duplicate handling kept.
     */
    public static String getCountryName(final int code) {
        // Boxes code into an Integer to serve as the key for the inherited get, then casts the
        // result to String. For a code with no entry, the result is whatever get returns for a
        // missing key. If get ever returned a non-String object, this cast would throw
        // ClassCastException.
        return (String) CountryCodes.instance.get(new Integer(code));
    }

}
