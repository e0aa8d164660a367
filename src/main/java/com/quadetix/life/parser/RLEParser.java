/*
 * Builds a Pattern from an app asset in run-length encoded text. Both public methods open the
 * asset, delegate to the private parse and close the stream; they differ only in whether the grid
 * takes the given limits or the pattern's own size. parse reads lines in order: blank and '#'
 * lines are skipped, a header line starting with x gives the size and rule, and every later line
 * is decoded as runs of cells until '!'. All failures, including I/O and runtime errors, surface
 * as RLEParseException.
 */
package com.quadetix.life.parser;

import android.content.Context;
import android.text.TextUtils;

import com.quadetix.life.model.BirthSurviveRules;
import com.quadetix.life.model.Pattern;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class RLEParser {

    private Context context;

    public RLEParser(Context context) {
        this.context = context;
    }

    /**
     * Returns a grid of exactly width by height with the pattern centred in it; a header size
     * beyond those limits is rejected.
     */
    public Pattern parseWithSize(String name, String filename, int width, int height) throws RLEParseException {
        InputStream is = null;
        try {
            is = context.getAssets().open(filename);
            return parse(name, is, width, height, true);
        } catch (IOException e) {
            throw new RLEParseException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns a grid of exactly the header's x by y size; the limits only reject larger patterns.
     */
    public Pattern parse(String name, String filename, int maxWidth, int maxHeight) throws RLEParseException {
        InputStream is = null;
        try {
            is = context.getAssets().open(filename);
            return parse(name, is, maxWidth, maxHeight, false);
        } catch (IOException e) {
            throw new RLEParseException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * offsetX and offsetY shift the pattern to the centre, currentRow and currentColumn are the
     * decoding cursor, matrixReinitialized records that a header was seen and complete that '!'
     * was read.
     */
    private Pattern parse(String name, InputStream inputStream, int maxWidth, int maxHeight, boolean sizeEqualToLimits) throws RLEParseException {
        int x = 0, y = 0;
        int offsetX = 0, offsetY = 0;
        int currentRow = 0, currentColumn = 0;
        String rule = null;
        boolean[][] matrix = null;
        BirthSurviveRules birthSurviveRules = null;
        boolean matrixReinitialized = false;
        boolean complete = false;
        try {
            LineNumberReader lineNumberReader = new LineNumberReader(new InputStreamReader(inputStream));
            // Stops at the end of input or right after the line holding '!'.
            while (lineNumberReader.ready() && !complete) {
                String line = lineNumberReader.readLine();
                if (!TextUtils.isEmpty(line) && !line.startsWith("#")) {
                    // Before a header, any other non-comment line is rejected; once a header is
                    // seen, lines not starting with x are decoded as cells.
                    if (matrixReinitialized || line.startsWith("x")) {
                        matrixReinitialized = true;
                        if (line.startsWith("x")) {
                            // A header such as 'x = 3, y = 3, rule = B3/S23' is split on commas,
                            // then each part on '=', with whitespace trimmed; an unknown key
                            // aborts parsing.
                            String[] params = line.split(",");
                            for (int i = 0; i < params.length; i++) {
                                String[] paramsPairs = params[i].split("=");
                                String key = paramsPairs[0].trim();
                                if ("x".equals(key)) {
                                    x = Integer.parseInt(paramsPairs[1].trim());
                                } else if ("y".equals(key)) {
                                    y = Integer.parseInt(paramsPairs[1].trim());
                                } else if ("rule".equals(key)) {
                                    rule = paramsPairs[1].trim();
                                } else {
                                    throw new RLEParseException("Unsupported header: " + params[i]);
                                }

                            }
                            birthSurviveRules = parseRule(rule);
                            if (x == 0 || y == 0) {
                                throw new RLEParseException("Unsupported size: " + x + "x" + y);
                            }
                            if (x > maxWidth || y > maxHeight) {
                                throw new RLEParseException("Parsed size: " + x + "x" + y + " is more then expected " + maxWidth + "x" + maxHeight);
                            }
                            // Integer division leaves any odd remainder on the far side; e.g. a
                            // grid 10 wide and x = 3 give offsetX 3, covering columns 3 to 5.
                            if (sizeEqualToLimits) {
                                matrix = new boolean[maxWidth][maxHeight];
                            } else {
                                matrix = new boolean[x][y];
                            }
                            // center the pattern inside the matrix
                            offsetX = (matrix.length - x) / 2;
                            offsetY = (matrix[0].length - y) / 2;
                        } else {
                            // Digits build a pending count: 'o' writes that many live cells, 'b'
                            // skips that many, and '$' moves down that many rows to column 0, with
                            // 1 when no digits come first. E.g. '2o$' fills columns 0 and 1, then
                            // moves to the next row.
                            StringBuilder cmd = new StringBuilder();

                            for (int i = 0; i < line.length() && !complete; i++) {

                                char c = line.charAt(i);
                                if (Character.isDigit(c)) {
                                    cmd.append(c);
                                } else if (c == 'o' || c == 'b') {

                                    int count = 1;
                                    if (cmd.length() > 0) {
                                        count = Integer.parseInt(cmd.toString());
                                        cmd = new StringBuilder();
                                    } else {
                                        cmd = new StringBuilder();
                                    }
                                    writeCellsToMatrix(count, c, currentRow, currentColumn, offsetX, offsetY, matrix);
                                    currentColumn += count;

                                } else if (c == '$') {
                                    int multiplier = cmd.length() > 0 ? Integer.parseInt(cmd.toString()) : 1;
                                    cmd = new StringBuilder();
                                    currentRow += multiplier;
                                    currentColumn = 0;
                                } else if (c == '!') {
                                    // Ends this loop and, through the while condition, the line
                                    // loop; a pending count is dropped.
                                    complete = true;
                                } else if (c == ' ') {
                                    // ignore
                                } else {
                                    throw new RLEParseException("Unsupported character " + c);
                                }
                            }
                        }
                    } else {
                        throw new RLEParseException("Size wasn't found");
                    }
                }
            }
            // Width and height come from the matrix, so with sizeEqualToLimits they are the limits
            // rather than the header size. A file with no header leaves matrix null, and the
            // resulting error is wrapped below.
            return new Pattern(name, matrix.length, matrix[0].length, birthSurviveRules, matrix);
        } catch (RLEParseException e) {
            throw e;
        } catch (Throwable t) {
            throw new RLEParseException(t);
        }
    }

    /**
     * Accepts 'B3/S23' and unprefixed '23/3' (survive first), case-insensitively; both give birth
     * {3} and survive {2, 3}.
     */
    private BirthSurviveRules parseRule(String rule) throws RLEParseException {
        try {
            if (rule == null) {
                throw new RLEParseException("Missing rules");
            }
            String[] rules = rule.split("/");
            String survive = rules[0].toLowerCase();
            String birth = rules[1].toLowerCase();
            if (birth.startsWith("s") && survive.startsWith("b")) {
                birth = rules[0].toLowerCase();
                survive = rules[1].toLowerCase();
            }
            if (birth.startsWith("b"))
                birth = birth.substring(1);
            if (survive.startsWith("s"))
                survive = survive.substring(1);

            return new BirthSurviveRules(parseBytes(birth), parseBytes(survive));
        } catch (RLEParseException e) {
            throw e;
        } catch (Throwable e) {
            throw new RLEParseException("Unsupported rule: " + rule, e);
        }
    }

    /**
     * Each character is one count, so '23' gives {2, 3}; a non-digit throws and is reported as an
     * unsupported rule.
     */
    private byte[] parseBytes(String bytesString) {
        byte[] bytes = new byte[bytesString.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Byte.parseByte(bytesString.substring(i, i + 1));
        }
        return bytes;
    }

    /**
     * Cells are addressed [column][row] plus the centring offsets; only 'o' runs set cells.
     */
    private void writeCellsToMatrix(int count, char c, int currentRow, int currentColumn, int offsetX, int offsetY, boolean[][] matrix) {
        if (c != 'b') {
            for (int i = 0; i < count; i++) {
                matrix[offsetX + currentColumn + i][offsetY + currentRow] = true;
            }
        }
    }

    /**
     * Thrown by this parser, so callers can catch it directly or as PatternParserException.
     */
    public static class RLEParseException extends PatternParserException {
        public RLEParseException() {
        }

        public RLEParseException(String detailMessage) {
            super(detailMessage);
        }

        public RLEParseException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public RLEParseException(Throwable throwable) {
            super(throwable);
        }
    }


}
