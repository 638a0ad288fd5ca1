package iu.ducret.MicrobeJ;

import java.util.LinkedHashMap;

/**
 * The display format of the columns of an edit table: number of decimals by column label.
 */
public class FormatTable extends LinkedHashMap<String, Integer> {
}
