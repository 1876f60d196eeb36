/*
 * Drives a printer through a shared TerminalProtocol. Each public command packs its arguments into
 * a byte payload and calls transceive with a Command, then throws ProtocolException when the
 * result code is nonzero. Numeric arguments and text lengths go out as two bytes, high byte first.
 * printImage first turns a Bitmap into one-bit rows with toBitmapRows, then sends them in blocks
 * of up to 40 rows. The text charset defaults to a string that the static initializer unmasks when
 * the class loads, before any instance exists.
 */
package app.wire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Printer {
	
	public static final byte FLAG_8 = 8;

	public static final byte FLAG_4 = 4;

	public static final byte FLAG_3 = 3;

	public static final byte FLAG_2 = 2;

	public static final byte FLAG_1 = 1;

	public static final byte FLAG_0 = 0;

	public static final byte FLAG_MINUS16 = -16;

	public static final byte FLAG_MINUS4 = -4;

	public static final byte FLAG_MINUS2 = -2;

    /**
     * Matches the 48-byte row cap in printImage, since 48 bytes hold 48 * 8 = 384 one-bit dots.
     */
    public static final int MAX_WIDTH = 384;
	
	/**
	 * getInstance creates this once with the first Context it is given; later calls return the
	 * same object whatever Context they pass.
	 */
	private static Printer instance = null;

	/**
	 * Public and mutable, and printText reads it on every call, so a charset name the platform
	 * does not know makes getBytes throw UnsupportedEncodingException, which is an IOException.
	 */
	public String charset = defaultCharset;
	private final TerminalProtocol transport;

	private static final String defaultCharset;

	private Printer(Context context) {
		transport = TerminalProtocol.getInstance(context);
	}

	public static Printer getInstance(Context context) {
		if (instance == null) {
			instance = new Printer(context);
		}

		return instance;
	}

	/**
	 * Packs each pixel row into (width + 7) / 8 bytes at one bit per pixel, so a 10-pixel row
	 * takes 2 bytes and the last six bits of the second byte stay clear.
	 */
	private byte[][] toBitmapRows(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[][] rows = new byte[height][];
        for (int y = 0; height > y; y++) {
            rows[y] = new byte[bytesPerRow];
            for (int x = 0; width > x; x++) {
                int pixel = bitmap.getPixel(x, y);

                int shift;
                // Weighted luma turns the pixel into a 0 to 255 brightness; the alpha channel is
                // not read.
                double gray = Color.red(pixel) * 0.299D + Color.green(pixel) * 0.587D + Color.blue(pixel) * 0.114D;

                // dark pixels become set bits, most significant bit first
                if (128 > (int) gray) {
                    // Bit 7 holds the leftmost pixel of each byte: for x = 10 the byte index is 10
                    // / 8 = 1 and the mask is 1 << (7 - 2) = 0x20.
                    shift = 1 << (7 - (x % 8) & 0xff);
                    rows[y][x / 8] |= shift;
                }
            }
        }
        return rows;
	}

    public byte getStatus() throws ProtocolException, IOException, StatusException, CommonException {
        CommandResult result = new CommandResult();
        byte[] data = new byte[1];

        try {
            // The reply fills the single byte in data, which is returned only when the result code
            // is 0.
            transport.transceive(Command.PRN_GET_STATUS, new byte[0], result, data);
            if (result.code == 0) {
                return data[0];
            }
            throw new ProtocolException(result.code);
        } catch (ProtocolException error) {
           throw error;
        }
    }
	
	public void setSpaces(byte first, byte second) throws ProtocolException, IOException, StatusException, CommonException {
		CommandResult result = new CommandResult();
		
		byte[] data = new byte[2];
		
		try {
			data[0] = first;
			data[1] = second;
		
			transport.transceive(Command.PRN_SET_SPACES, data, result, new byte[0]);
			
			if (result.code != 0) {
				throw new ProtocolException(result.code);
			}
		} catch (ProtocolException error) {
			throw error;
		}
	}
	
	public void setIndent(int indent) throws ProtocolException, IOException, StatusException, CommonException {
		CommandResult result = new CommandResult();
		
		byte[] data = new byte[2];
		
		try {

			// High byte then low byte, so 300 becomes 1 and 44; the split is exact only for values
			// from 0 to 65535.
			data[0] = (byte) (indent / 256);
			data[1] = (byte) (indent % 256);
		
			transport.transceive(Command.PRN_SET_INDENT, data, result, new byte[0]);
			
			if (result.code != 0) {
				throw new ProtocolException(result.code);
			}
		} catch (ProtocolException error) {
			throw error;
		}
	}
	
	public void printText(String text) throws ProtocolException, IOException, StatusException, CommonException {
		CommandResult result = new CommandResult();
		
		// The length prefix counts encoded bytes, not characters: 5 encoded bytes give 0x00 0x05
		// followed by those 5 bytes.
		byte[] str = text.getBytes(charset);
		byte[] data = new byte[str.length + 2];
		
		try {
			
			data[0] = (byte) (str.length / 256);
			data[1] = (byte) (str.length % 256);
			
		    System.arraycopy(str, 0, data, 2, str.length);
		
		    transport.transceive(Command.PRN_STR, data, result, new byte[0]);
			
			if (result.code != 0) {
				throw new ProtocolException(result.code);
			}
		} catch (ProtocolException error) {
			throw error;
		}
	}
	
	public void reset() throws ProtocolException, IOException, StatusException, CommonException {
		CommandResult result = new CommandResult();
				
		try {
		
		    transport.transceive(Command.PRN_RESET, new byte[0], result, new byte[0]);
			
			if (result.code != 0) {
				throw new ProtocolException(result.code);
			}
		} catch (ProtocolException error) {
			throw error;
		}		
	}
	
	public void setGray(int gray) throws ProtocolException, IOException, StatusException, CommonException {
		CommandResult result = new CommandResult();
		
		byte[] data = new byte[2];
		
		try {
			
			// Same two-byte, high-first split as setIndent.
			data[0] = (byte)(gray / 256);
			data[1] = (byte)(gray % 256);
		
		    transport.transceive(Command.PRN_SET_GRAY, data, result, new byte[0]);
			
			if (result.code != 0) {
				throw new ProtocolException(result.code);
			}
		} catch (ProtocolException error) {
			throw error;
		}		
	}
	
	public void printImage(Bitmap bitmap) throws ProtocolException, IOException, StatusException, CommonException {
		CommandResult result = new CommandResult();

		byte[][] rows = toBitmapRows(bitmap);

		int maxRowsPerBlock = 40;

		int totalRows = rows.length;
		// Ceiling division: 100 rows give (100 + 39) / 40 = 3 blocks. Zero rows give zero blocks,
		// so the loop never runs and rows[0] is never read.
		int blockCount = (totalRows + maxRowsPerBlock - 1) / maxRowsPerBlock;

		for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {
			int rowsInBlock;
			if (blockIndex == blockCount - 1) {
				// The last block takes the remainder, e.g. 100 - 2 * 40 = 20 rows.
				rowsInBlock = totalRows - blockIndex * maxRowsPerBlock;
			} else {
				rowsInBlock = maxRowsPerBlock;
			}

			// rows are cut to at most 48 bytes (384 dots)
			int rowByteLength = Math.min(rows[0].length, 48);

			ByteArrayOutputStream blockStream = new ByteArrayOutputStream();
			// A block is one row-count byte, which fits because it is at most 40, then for each
			// row a two-byte length and that many row bytes.
			blockStream.write((byte) rowsInBlock);

			for (int rowIndex = 0; rowIndex < rowsInBlock; ++rowIndex) {
				blockStream.write((byte) (rowByteLength / 256));
				blockStream.write((byte) (rowByteLength % 256));

				int globalRow = blockIndex * maxRowsPerBlock + rowIndex;
				byte[] rowData = rows[globalRow];
				// Every row has the same length because all come from one bitmap width, so bytes
				// past the 48-byte cap are dropped from each row.
				blockStream.write(rowData, 0, rowByteLength);
			}

			byte[] blockPayload = blockStream.toByteArray();

			try {
				// The same result object is reused for every block, and a nonzero code throws out
				// of the loop, so no later block is sent.
				transport.transceive(Command.PRN_IMAGE, blockPayload, result, new byte[0]);
				if (result.code != 0) {
					throw new ProtocolException(result.code);
				}
			} catch (ProtocolException error) {
				throw error;
			}
		}
	}
	
	public void start() throws ProtocolException, IOException, StatusException, CommonException {
		CommandResult result = new CommandResult();
				
		try {
		
		    transport.transceive(Command.PRN_START, new byte[0], result, new byte[0]);
			
			if (result.code != 0) {
				throw new ProtocolException(result.code);
			}
		} catch (ProtocolException error) {
			throw error;
		}		
	}
	
	public void feed(int lines) throws ProtocolException, IOException, StatusException, CommonException {
		CommandResult result = new CommandResult();
		
		byte[] data = new byte[2];

		try {
			
			data[0] = (byte) (lines / 256);
			data[1] = (byte) (lines % 256);
		
		    transport.transceive(Command.PRN_FEED, data, result, new byte[0]);
			
			if (result.code != 0) {
				throw new ProtocolException(result.code);
			}
		} catch (ProtocolException error) {
			throw error;
		}		
	}

	static {
        // the charset name is kept XOR-masked and unmasked when the class loads
        char[] chars = "".toCharArray();

        // The key repeats every five characters: i = 7 gives 7 % 5 = 2, the same key as i = 2.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0, 2 -> {
                    key = 5;
                }
                case 1 -> {
                    key = 0x6b;
                }
                case 3 -> {
                    key = 0x14;
                }
                default -> {
                    key = 0x3e;
                }
            }

            // XOR with the same key both masks and unmasks a character.
            chars[i] = (char) (chars[i] ^ key);
        }

        String res = new String(chars);
        res = res.intern();

        // Set during class loading, so charset's field initializer already sees it when the first
        // instance is built.
        defaultCharset = res;
    }
}
