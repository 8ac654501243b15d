/*
 * Maps currency symbols and aliases to a currency code and parses "amount symbol" price strings
 * into a CurrencyAmount, with the symbol lookup done through toCurrencyCode.
 */
package com.obnomex.util;

public class CurrencyUtils {

    /**
     * Row layout: the code comes first and its aliases follow, and the code itself also counts as
     * an alias.
     */
    private final static String[][] CURRENCY_ALIASES = new String[][]

            {
                    {"BGN", "Lv", "лв."},
                    {"CHF"},
                    {"CZK", "Kč", "Кч"},
                    {"DKK", "Dkr", "kr"},
                    {"EUR", "€"},
                    {"GBP", "£", "GB£", "£UK"},
                    {"HUF", "Ft"},
                    {"NOK", "kr", "NKr"},
                    {"PLN", "zł", "zl", "зл"},
                    {"RON", "L"},
                    {"RUB", "руб.", "Руб.", "рас. руб."},
                    {"SEK", "kr"},
                    {"USD", "$US", "US$", "$"}
            };

    public static String toCurrencyCode(String symbol) {

        // Rows are scanned in order and the first match wins, so "kr" resolves to "DKK" even
        // though the NOK and SEK rows also list it. A null or unknown symbol finds no match and
        // yields "---".
        for (int i = 0; i < CURRENCY_ALIASES.length; i++) {
            for (int j = 0; j < CURRENCY_ALIASES[i].length; j++) {
                if (CURRENCY_ALIASES[i][j].equals(symbol)) {
                    return CURRENCY_ALIASES[i][0];
                }
            }

        }
        return "---";

    }

    /**
     * Parses split string to currency amount in format [123.22] [CUR] i.e. 234.22 CHF
     */
    public static CurrencyAmount parseCurrency(String originalPrice) {
        try {
            // "234,22 CHF" splits into "234,22" and "CHF", giving amount 234.22, symbol "CHF" and
            // code "CHF". Any exception, such as null input or an unparseable first token, ends in
            // null.
            String[] arr = originalPrice.split("\\s");

            CurrencyAmount result = new CurrencyAmount();
            result.amount = Double.parseDouble(arr[0].replace(',', '.'));
            result.symbol = arr[arr.length - 1];
            result.code = toCurrencyCode(result.symbol);

            return result;

        } catch (Throwable e) {

        }

        return null;
    }


    public static class CurrencyAmount {
        public double amount = 0;
        public String symbol;
        public String code = "---";
    }
}
