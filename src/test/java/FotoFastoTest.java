/*
 * Tests a Processing sketch end to end by starting it in a real window, posting mouse presses and
 * releases on its menu bar, and reading back the drawn pixels. A subclass answers the two file
 * dialogs from fields the test sets before each click, and records the last prompt and how many
 * times the save dialog was asked. Before each test a 40x30 PNG of 10x10 coloured blocks is
 * written and the sketch is started. After each test the sketch and its window are disposed.
 * Drawing runs on the sketch's own thread, so every check polls through waitFor for up to about
 * five seconds.
 */
import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

// Runs the real sketch in a window (under Xvfb on a machine without a display) and drives it
// with mouse clicks on its menu. Only the two file dialogs are answered by the test.
public class FotoFastoTest {

	/**
	 * Fields are volatile because the test thread writes them while another thread calls the
	 * dialog methods.
	 */
	static class Sketch extends FotoFasto {
		volatile String inputAnswer, outputAnswer, lastPrompt;
		volatile int outputCalls;

		/**
		 * An answer left null, as in cancelledDialogsChangeNothing, is what the sketch receives in
		 * place of a chosen file.
		 */
		public String selectInput( String prompt ) {
			lastPrompt = prompt;
			return inputAnswer;
		}

		public String selectOutput( String prompt ) {
			lastPrompt = prompt;
			// Counted so a test can show that a second save opens the dialog again instead of
			// reusing the first path.
			outputCalls++;
			return outputAnswer;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder( );
	Sketch sketch;
	File picture;

	// The test picture: corners black, red, blue and green, the rest P.
	static final int[] P = { 250, 150, 100 };
	static final int BLACK = 0xff000000, RED = 0xffff0000, BLUE = 0xff0000ff, GREEN = 0xff00ff00;

	@Before
	public void start( ) throws Exception {
		// 4x3 blocks of 10x10 pixels: Processing's blur needs more than a few pixels
		BufferedImage image = new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB );
		// Each entry is {block column, block row, colour}, so {3, 2, GREEN} is the bottom-right
		// block.
		int[][] corners = { { 0, 0, BLACK }, { 3, 0, RED }, { 0, 2, BLUE }, { 3, 2, GREEN } };
		for ( int x = 0; x < 40; x++ ) {
			for ( int y = 0; y < 30; y++ ) {
				// Every pixel starts as opaque P, 0xfffa9664, and is overwritten when it lies in a
				// corner block.
				int colour = 0xff000000 | P[0] << 16 | P[1] << 8 | P[2];
				for ( int[] corner : corners ) {
					// Integer division maps a pixel to its block, e.g. x = 35 gives column 3.
					if ( x / 10 == corner[0] && y / 10 == corner[1] ) {
						colour = corner[2];
					}
				}
				image.setRGB( x, y, colour );
			}
		}
		picture = folder.newFile( "picture.png" );
		ImageIO.write( image, "png", picture );
		sketch = new Sketch( );
		PApplet.runSketch( new String[] { "--bgcolor=#F0F0F0", "FotoFasto" }, sketch );
		// Waiting past the first frames makes sure setup has run and the window exists before any
		// click.
		waitFor( ( ) -> sketch.frameCount > 2 );
	}

	@After
	public void stop( ) {
		sketch.dispose( );
		sketch.frame.dispose( );
	}

	@Test
	public void startShowsCreditsAndOpenImage( ) {
		assertEquals( 720, sketch.width );
		assertEquals( 720, sketch.height );
		expectColour( 700, 700, 0, 57, 66 );
		expectColour( 60, 30, 255, 255, 255 );
		expectColour( 200, 30, 0, 57, 66 );
		// Checks baselines 150, 180 and 210 by looking for any pure white pixel in the 12 rows
		// above each one.
		for ( int baseline = 150; baseline <= 210; baseline += 30 ) {
			boolean written = false;
			for ( int x = 5; x < 200 && !written; x++ ) {
				for ( int y = baseline - 12; y < baseline; y++ ) {
					written |= ( sketch.get( x, y ) & 0xffffff ) == 0xffffff;
				}
			}
			assertTrue( "credit line at " + baseline, written );
		}
	}

	@Test
	public void openScalesNarrowImageAndShowsMenu( ) throws Exception {
		open( picture );
		assertEquals( "Select an image to process", sketch.lastPrompt );
		// The 40x30 image is scaled to the 720 width, giving 720 * 30 / 40 = 540, so each block is
		// 180 pixels and (630, 450) falls in block (3, 2).
		waitFor( ( ) -> sketch.width == 720 && sketch.height == 540 );
		expectColour( 90, 90, BLACK );
		expectColour( 270, 270, P[0], P[1], P[2] );
		expectColour( 630, 450, GREEN );
		// all six buttons, About last
		expectColour( 700, 30, 255, 255, 255 );

		File wide = folder.newFile( "wide.png" );
		ImageIO.write( new BufferedImage( 800, 100, BufferedImage.TYPE_INT_RGB ), "png", wide );
		open( wide );
		waitFor( ( ) -> sketch.width == 800 && sketch.height == 100 );
	}

	@Test
	public void saveWritesShownPictureWithoutMenu( ) throws Exception {
		open( picture );
		clickSubmenu( 3, 5 );
		File saved = new File( folder.getRoot( ), "sepia.png" );
		sketch.outputAnswer = saved.getPath( );
		clickMenu( 1 );
		waitFor( saved::exists );
		assertEquals( "Save image as", sketch.lastPrompt );
		// The file can exist before it is fully written, so reading is retried until it decodes.
		waitFor( ( ) -> ImageIO.read( saved ) != null );
		BufferedImage written = ImageIO.read( saved );
		// (10, 10) lies in the menu bar's area yet reads black, and (270, 270) lies past 40, so
		// the file holds the scaled picture without the menu.
		assertColour( written.getRGB( 10, 10 ), 0, 0, 0 );
		assertColour( written.getRGB( 270, 270 ), 200, 150, 83 );

		// a second click asks again
		File again = new File( folder.getRoot( ), "again.png" );
		sketch.outputAnswer = again.getPath( );
		clickMenu( 1 );
		waitFor( again::exists );
		assertEquals( 2, sketch.outputCalls );
	}

	@Test
	public void originalShowsLoadedImage( ) {
		open( picture );
		clickSubmenu( 3, 6 );
		expectColour( 270, 270, 255 - P[0], 255 - P[1], 255 - P[2] );
		clickMenu( 2 );
		expectColour( 270, 270, P[0], P[1], P[2] );
		// chosen while the Filters submenu is open, clicks on the picture stay ignored
		clickMenu( 3 );
		clickMenu( 2 );
		sketch.lastPrompt = null;
		// (60, 100) lies under Open image in column 0, so a prompt here would mean the click
		// reached a menu.
		click( 60, 100 );
		assertNull( sketch.lastPrompt );
	}

	@Test
	public void filtersReplaceEachOther( ) {
		open( picture );
		// submenu row, then the black corner and a P pixel as each filter shows them
		int[][] filters = {
			{ 2, 0, 0, 0, 166, 166, 166 },
			{ 4, 0, 0, 0, 255, 255, 255 },
			{ 5, 0, 0, 0, 200, 150, 83 },
			{ 6, 255, 255, 255, 5, 105, 155 },
			{ 6, 255, 255, 255, 5, 105, 155 },
			{ 7, 0, 0, 0, 255, 255, 0 },
			{ 8, 255, 255, 0, 255, 83, 83 },
			{ 9, 255, 0, 0, 100, 255, 0 },
		};
		// Row 6 appears twice with the same result: inverting P gives 255 - 250 = 5, and a second
		// invert would restore P if filters were applied on top of each other.
		for ( int[] f : filters ) {
			clickSubmenu( 3, f[0] );
			expectColour( 90, 90, f[1], f[2], f[3] );
			expectColour( 270, 270, f[4], f[5], f[6] );
		}
		// Exit menu keeps the picture, and takes the submenu off it
		clickSubmenu( 3, 1 );
		// (420, 270) is block (2, 1), a P block, still in the colours of the last filter.
		expectColour( 420, 270, 100, 255, 0 );
		// Blur spreads P into the edge of the black corner
		clickSubmenu( 3, 3 );
		// (170, 90) is 10 pixels inside the black block, so its red must lie strictly between
		// black and P.
		waitFor( ( ) -> {
			int red = sketch.get( 170, 90 ) >> 16 & 0xff;
			return red > 30 && red < P[0] - 30;
		} );
	}

	@Test
	public void mirrorAndFlipStartFromLoadedImage( ) {
		open( picture );
		clickSubmenu( 4, 2 );
		expectColour( 90, 90, RED );
		expectColour( 630, 90, BLACK );
		// Top-left shows BLUE rather than GREEN, which shows the flip is applied to the loaded
		// image, not to the mirrored one.
		clickSubmenu( 4, 4 );
		expectColour( 90, 90, BLUE );
		expectColour( 90, 450, BLACK );
	}

	@Test
	public void rotateTurnsClockwise( ) {
		open( picture );
		clickSubmenu( 4, 3 );
		assertEquals( 30, sketch.transform.modifiedImg.width );
		assertEquals( 40, sketch.transform.modifiedImg.height );
		// the turned 3x4 blocks fill the 720x540 window
		expectColour( 120, 67, BLUE );
		expectColour( 600, 67, BLACK );
		expectColour( 600, 472, RED );
		expectColour( 120, 472, GREEN );
	}

	@Test
	public void aboutAndGoBack( ) {
		open( picture );
		clickMenu( 5 );
		expectColour( 700, 500, 0, 57, 66 );
		// only Go Back is drawn
		expectColour( 200, 30, 0, 57, 66 );
		clickMenu( 0 );
		expectColour( 270, 270, P[0], P[1], P[2] );
		// Open image works again
		sketch.lastPrompt = null;
		clickMenu( 0 );
		assertEquals( "Select an image to process", sketch.lastPrompt );
	}

	@Test
	public void cancelledDialogsChangeNothing( ) {
		clickMenu( 0 );
		// With no file chosen the menu stays without its later buttons and the window keeps its
		// 720 height.
		expectColour( 700, 30, 0, 57, 66 );
		assertEquals( 720, sketch.height );

		open( picture );
		clickMenu( 1 );
		waitFrames( 10 );
		assertEquals( 1, sketch.outputCalls );
		expectColour( 270, 270, P[0], P[1], P[2] );
	}

	@Test
	public void fileThatIsNoImageChangesNothing( ) throws Exception {
		open( picture );
		File notes = folder.newFile( "notes.txt" );
		open( notes );
		waitFrames( 5 );
		assertEquals( 540, sketch.height );
		expectColour( 270, 270, P[0], P[1], P[2] );
	}

	void open( File file ) {
		sketch.inputAnswer = file.getPath( );
		clickMenu( 0 );
	}

	void clickMenu( int column ) {
		// Menu columns are 120 pixels wide and clicked at their centres on the row at y = 20;
		// submenu rows follow every 40 pixels.
		click( 60 + 120 * column, 20 );
	}

	void clickSubmenu( int column, int row ) {
		clickMenu( column );
		click( 60 + 120 * column, 20 + 40 * row );
	}

	void click( int x, int y ) {
		// the press sets mouseX and mouseY, the release is what the sketch acts on
		for ( int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED } ) {
			// invokeLater posts each event on the AWT event thread, in order, so the press is
			// handled before the release.
			EventQueue.invokeLater( ( ) -> sketch.dispatchEvent( new MouseEvent( sketch, id,
					System.currentTimeMillis( ), 0, x, y, 1, false, MouseEvent.BUTTON1 ) ) );
		}
		waitFrames( 3 );
	}

	void waitFrames( int frames ) {
		// The target is relative to the current frame, so it works at any point in a run.
		int until = sketch.frameCount + frames;
		waitFor( ( ) -> sketch.frameCount >= until );
	}

	void expectColour( int x, int y, int argb ) {
		expectColour( x, y, argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff );
	}

	void expectColour( int x, int y, int r, int g, int b ) {
		try {
			waitFor( ( ) -> near( sketch.get( x, y ), r, g, b ) );
		} catch ( AssertionError e ) {
			// Reached only after the wait timed out, to fail with a message giving the actual
			// colour.
			assertColour( sketch.get( x, y ), r, g, b );
		}
	}

	static void assertColour( int argb, int r, int g, int b ) {
		assertTrue( String.format( "%06x is not %d,%d,%d", argb & 0xffffff, r, g, b ), near( argb, r, g, b ) );
	}

	static boolean near( int argb, int r, int g, int b ) {
		// Each channel may differ by 2, and alpha is ignored.
		return Math.abs( ( argb >> 16 & 0xff ) - r ) <= 2 && Math.abs( ( argb >> 8 & 0xff ) - g ) <= 2
				&& Math.abs( ( argb & 0xff ) - b ) <= 2;
	}

	interface Check {
		boolean ok( ) throws Exception;
	}

	static void waitFor( Check check ) {
		// 250 tries of 20 ms give about five seconds. A check that throws, such as reading a
		// half-written file, counts as not ready.
		for ( int i = 0; i < 250; i++ ) {
			try {
				if ( check.ok( ) ) {
					return;
				}
				Thread.sleep( 20 );
			} catch ( Exception e ) {
				// not ready yet
			}
		}
		fail( "timed out" );
	}
}
