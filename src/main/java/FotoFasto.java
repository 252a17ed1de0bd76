import java.awt.FileDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

// FotoFasto is a simple image editing program to apply filters
// to images and transform images.
// > Select an image via the menu, use the main menu to go from filter
//   options back to the original image, use the submenu to choose
//   between the different filters.
// > Play with the different filters, save your favorite filtered image pressing 
//   on the "Save image" menu option, and that's it, have a nice day!

public class FotoFasto extends PApplet {

	PImage img, previousFrame, modifiedImg;
	Menu mainMenu;
	ArrayList menuButtons;
	Transform transform;
	Filter filter;

	Boolean loaded = false;
	Boolean saved = false;
	Boolean about = false;

	int buttonSize = 120;
	/**
	 * The menu bar is one third of a button's width high, which is 40 pixels for a buttonSize of
	 * 120.
	 */
	int menuHeight = buttonSize / 3;
	int menuWidth = buttonSize;
	int menuPressed = -1;
	int submenuPressed = -1;

	public void setup( ) {
		// The following function improves drawing quality, at the expense
		// of slightly slower rendering.
		smooth( );
		// Instantiate Menu.
		mainMenu = new Menu(buttonSize );
		// Instantiate Transform
		transform = new Transform( );
		// Instantiate Filter.
		filter = new Filter( );
		//size by default when the program starts, can be modified if the loaded image is bigger
		size(6 * buttonSize, 6 * buttonSize);
		//allows the window to be resized to fit a loaded image
		frame.setResizable(true);
		//background as RGB values 
		background(0, 57, 66);
		//write the credits in the input window
		mainMenu.writeCredits( );
	}

	public void draw( ) {
		//if there is an image to be processed, the menu is updated:
		if (loaded ) {
			// The order of these labels must match the case numbers of menuPressed in the switch
			// below.
			menuButtons = new ArrayList(Arrays.asList("Open image","Save image","Original","Filters","Transform","About"));
		}
		//otherwise, if no image is loaded yet, only the "open image" button is shown
		else {
			menuButtons = new ArrayList(Arrays.asList("Open image"));
		}
		menuWidth = menuButtons.size( ) * buttonSize;
		// Only an open submenu widens the click area below the main bar.
		menuHeight = buttonSize / 3;
		switch(menuPressed) {
		case 0:
			//if image is loaded and not onto the about window, return in the draw loop and resumes normal program execution:
			if (loaded) {
				// Nothing has been filtered yet, so the unmodified image is shown.
				previousFrame = (previousFrame != null) ? previousFrame : img;
				if (!about){
					loop( );
				}
				image(previousFrame,0,0,width,height);
			}
			break;
		case 1:
			//when running "save image", redraw the current frame first
			previousFrame = (previousFrame != null) ? previousFrame : img;
			image(previousFrame,0,0,width, height);
			// When the trigger to save the image is activated, call the 
			// selectOutput( ) function to trigger a file dialog window:
			if (!saved){
				// The dialog runs inside draw, so it is shown only while saved is false. After a
				// successful save it does not reappear on every frame.
				String savingPath = selectOutput("Save image as");
				if (savingPath != null) {
					// When a new file is selected, call
					// the save( ) function to save the file:
					save(savingPath);
					saved = true;
				}
				//if a file is not selected, return to previous state:
				else {
					saved = false;
					// A cancelled dialog returns to no selection, so the dialog does not reopen on
					// the next frame.
					menuPressed = -1;		
				}
			}
			break;
		case 2:
			//when running the "original" option, triggers original image in the previousFrame
			//with default size
			image(img, 0, 0,width, height);
			previousFrame = img;
			break;
		case 3:
			// Selecting an entry sets submenuPressed to a non-zero value, so the submenu is no
			// longer drawn.
			switch(submenuPressed) {
			case 0:
				previousFrame = ( previousFrame != null ) ? previousFrame : img;
				image(previousFrame,0,0,width, height );
				String[] submenu = new String[] {
					"Exit menu","B&W","Blur","Threshold","Sepia","Invert","Posterize","Warhol1","Warhol2"
				};
				mainMenu.createSubmenu(submenu,menuPressed);
				// Lets the click area cover the entries drawn from row 1 downward. For the nine
				// filter entries, (9 + 1) * 120 / 3 = 400 pixels.
				menuHeight = ( submenu.length + 1 ) * buttonSize / 3;
				break;
			case 1:
				previousFrame = ( previousFrame != null ) ? previousFrame : img;
				image(previousFrame,0,0,width, height );
				break;
			case 2:
				// Every filter starts from the loaded image, so applying one filter after another
				// replaces the result instead of stacking the effects.
				filter.bw(img);
				previousFrame = filter.modifiedImg;
				break;
			case 3:
				filter.blur(img);
				previousFrame = filter.modifiedImg;
				break;
			case 4:
				filter.threshold(img);
				previousFrame = filter.modifiedImg;
				break;
			case 5:
				filter.sepia(img);
				previousFrame = filter.modifiedImg;
				break;
			case 6:
				filter.invert(img);
				previousFrame = filter.modifiedImg;
				break;
			case 7:
				filter.posterize(img);
				previousFrame = filter.modifiedImg;
				break;
			case 8:
				filter.warhol1(img);
				previousFrame = filter.modifiedImg;
				break;
			case 9:
				filter.warhol2(img);
				previousFrame = filter.modifiedImg;
				break;
			}
			break;
		case 4:
			switch(submenuPressed) {
			case 0:
				previousFrame = ( previousFrame != null ) ? previousFrame : img;
				image(previousFrame,0,0,width, height );
				String[] submenu = new String[] {
					"Exit menu","Mirror","Rotate","Flip"
				};
				mainMenu.createSubmenu(submenu,menuPressed);
				// Four entries give (4 + 1) * 120 / 3 = 200 pixels of clickable height.
				menuHeight = ( submenu.length + 1 ) * buttonSize / 3;
				break;
			case 1:
				previousFrame = ( previousFrame != null ) ? previousFrame : img;
				image(previousFrame,0,0,width, height );
				break;
			case 2:
				// Transforms also start from the loaded image, so repeating one does not undo it.
				transform.mirror(img);
				previousFrame = transform.modifiedImg;
				break;
			case 3:
				transform.rotate(img);
				previousFrame = transform.modifiedImg;
				break;
			case 4:
				transform.flip(img);
				previousFrame = transform.modifiedImg;

			}
			break;
		case 5:
			//triggers the "about" screen
			background(0,57,66);
			mainMenu.writeCredits( );
			about = true;
			// While the about screen is shown, only "Go Back" is drawn at column 0. A click there
			// arrives as menuPressed 0 with about set, which leaves that screen instead of opening
			// a file dialog.
			menuButtons = new ArrayList(Arrays.asList("Go Back"));
			break;
		}
		//creates the main menu buttons
		if (menuButtons != null){
			mainMenu.createMainMenu(menuButtons);
		}
	}

	public void mouseReleased( ) {
		// menuHeight grows only while a submenu is drawn, so clicks below the main bar are ignored
		// unless a submenu is open.
		if ( mouseY < menuHeight && mouseX < menuWidth ) {
			// The column picks the main entry and the row picks the submenu entry; row 0 is the
			// main bar itself. With buttonSize 120 each row is 40 pixels, so a click at y = 95
			// gives row 2, which is "B&W" under Filters or "Rotate" under Transform.
			menuPressed = mouseX / buttonSize;
			submenuPressed = mouseY / (buttonSize / 3);
			// when the "Open image" option in the main menu is pressed (and if not already in the "about" screen):
			if (menuPressed == 0 ){
				if (!about){
					// When the trigger to select an image is activated, call the 
					// selectInput( ) function to trigger a dialog window:
					// The selected file will be returned 
					// if successful and stored in a string:
					String selectedImage = selectInput("Select an image to process");
					if (selectedImage != null) {
						// Create a new PImage object to store the image to
						// be processed, loading it with the information in the 
						// selectedImage file:
						img = loadImage(selectedImage);
						if ( img != null ) {
							// If the loadImage function is successful at creating
							// a PImage object, resize the frame to fit the image.
							if ( img.width >= 6*buttonSize ) {
								// Images at least as wide as the default window set the frame to
								// their own size.
								frame.setSize(img.width, img.height);
							}
							else {
								// Narrow images are scaled up to the default width while keeping
								// their aspect ratio. A 400x300 image gives a 720x540 window.
								frame.setSize(6*buttonSize, img.height * 6*buttonSize / img.width );
							}
							loaded = true;
							// Clearing the last result makes the next redraw fall back to the
							// newly loaded image.
							previousFrame = null;
						}
					}
				}
				else if (about){
					// Clearing the flag lets case 0 resume the loop on the next frame.
					about = false;
					redraw();
				}
			}
			//pressing "Save image" again after a save allows saving once more
			if (menuPressed == 1 && saved){
				saved = false;
			}
		}
	}

	// The blocking file dialogs of Processing 1.5.1: the chosen file's absolute path, or null
	// when cancelled.
	public String selectInput( String prompt ) {
		return selectFile( prompt, FileDialog.LOAD );
	}

	public String selectOutput( String prompt ) {
		return selectFile( prompt, FileDialog.SAVE );
	}

	String selectFile( String prompt, int mode ) {
		FileDialog dialog = new FileDialog( frame, prompt, mode );
		dialog.setVisible( true );
		if ( dialog.getFile( ) == null ) {
			return null;
		}
		return new File( dialog.getDirectory( ), dialog.getFile( ) ).getAbsolutePath( );
	}

	class MenuButton {
		MenuButton(String p_label, int p_positionX, int p_buttonSize) {
			stroke( 0, 0, 0 );
			fill(255,255,255);
			rect( p_positionX * p_buttonSize, 0, p_buttonSize, p_buttonSize / 3 );
			fill( 0 );
			// A y of 25 places the text baseline inside a 40-pixel-high button when buttonSize is
			// 120.
			text( p_label, 5 + p_positionX * p_buttonSize, 25 );
		}
	}

	class SubmenuButton {

		SubmenuButton(String p_label, int p_positionX, int p_positionY, int p_buttonSize) {
			stroke( 0, 0, 0, 50 );
			fill(255,255,255, 100);
			rect( p_positionX * p_buttonSize, p_positionY * p_buttonSize / 3, p_buttonSize, p_buttonSize / 3 );
			//highlight the first submenu entry in red
			if (p_positionY == 1){
				fill(140, 0, 0);
			}
			else {
				fill( 0 );
			}
			text( p_label, 5 + p_positionX * p_buttonSize, 25 + p_positionY * p_buttonSize / 3 );
		}
	}

	class Menu {
		PFont myFont;
		String[] fontList = PFont.list();
		int buttonSize;

		Menu(int p_buttonSize) {
			buttonSize = p_buttonSize;
			//loads the font used for the menu and the credits text
			myFont = createFont("Arial", 18);
			textFont(myFont);

		}

		public void createMainMenu( ArrayList p_buttonNames ) {
			MenuButton [ ] buttonArray = new MenuButton[ p_buttonNames.size( ) ];
			for(int i = 0; i < p_buttonNames.size(); i++) {
				buttonArray[i] = new MenuButton( (String) p_buttonNames.get(i) , i, buttonSize);
			}
		}

		public void createSubmenu( String[] submenu, int p_positionX ) {
			SubmenuButton [ ] submenuArray = new SubmenuButton[ submenu.length ];
			for(int i = 0; i < submenuArray.length; i++) {
				submenuArray[i] = new SubmenuButton( submenu[i] , p_positionX, i + 1, buttonSize);
			}
		}

		public void writeCredits( ){
			smooth( );
			// Configure drawing properties:
			fill(255);
			// Draw text to the input with x-y coordinates.
			text("FotoFasto 1.0", 5, 150);
			text("Software created by Jane Doe \u00a9 2009", 5, 150 + 30);
			text("Using Processing 1.5.1", 5, 180 + 30);
		}

	}

	class Transform {

		PImage modifiedImg;
		int c;

		public void init(PImage p_img) {
			p_img.loadPixels( );
			//creates an image that can contain colors in RGB format
			modifiedImg = createImage( p_img.width, p_img.height, RGB );
			modifiedImg.loadPixels( );
		}

		public void flip( PImage p_img ) {
			//applies flip transformation to image
			init(p_img);
			for(int i = 0; i < p_img.width; i++ ){
				for(int j = 0; j < p_img.height; j++ ){
					c = p_img.get(i, j);

					// Row j goes to row height - 1 - j, so the top and bottom rows swap places and
					// the indices stay within 0 to height - 1.
					modifiedImg.set(i, p_img.height - 1 - j, c);
				}
			}
			modifiedImg.updatePixels( );
			image(modifiedImg, 0, 0,width,height);
		}

		public void rotate( PImage p_img ) {
			//applies rotate transformation to image
			p_img.loadPixels( );
			// The turned image is as wide as the source is high.
			modifiedImg = createImage( p_img.height, p_img.width, RGB );
			for(int i = 0; i < p_img.width; i++ ){
				for(int j = 0; j < p_img.height; j++ ){
					c = p_img.get(i, j);

					// Pixel (i, j) goes to (height - 1 - j, i), which turns the image 90 degrees
					// clockwise.
					modifiedImg.set(p_img.height - 1 - j, i, c);
				}
			}
			modifiedImg.updatePixels( );
			image(modifiedImg, 0, 0,width,height);
		}

		public void mirror( PImage p_img ) {
			//applies mirror transformation to image
			init(p_img);
			for(int i = 0; i < p_img.width; i++ ){
				for(int j = 0; j < p_img.height; j++ ){
					c = p_img.get(i, j);

					// Column i goes to width - 1 - i, which mirrors the image left to right.
					modifiedImg.set(p_img.width - 1 - i, j, c);
				}
			}
			modifiedImg.updatePixels( );
			image(modifiedImg, 0, 0,width,height);
		}
	}

	class Filter {
		PImage modifiedImg;
		int c, cc;
		float r, g, b, av, th, th1, th2, th3, th4, th5, th6;

		public void init( PImage p_img ){
			p_img.loadPixels( );
			//creates an image that can contain colors in RGB format
			modifiedImg = createImage( p_img.width, p_img.height, RGB );
			modifiedImg.loadPixels( );
		}

		public void bw( PImage p_img ){
			init(p_img);
			//convert to black and white
			for (int i = 0; i < p_img.pixels.length; i++) {
				c = p_img.pixels[i];
				r = red(c);
				b = blue(c);
				g = green(c);
				// An equal-weight average of the three channels gives the grey level.
				av = (r+g+b)/3;
				cc = color(av, av, av);
				modifiedImg.pixels[i] = cc;

			}
			modifiedImg.updatePixels( );

			image(modifiedImg, 0, 0,width,height);

		}

		public void blur( PImage p_img ){
			init(p_img);
			for (int i = 0; i < p_img.pixels.length; i++) {
				c = p_img.pixels[i];

				modifiedImg.pixels[i] = c;

			}
			modifiedImg.updatePixels( );

			// The copy loop above fills modifiedImg first, so the built-in filter works on the
			// copy and img stays untouched.
			modifiedImg.filter(BLUR, 2);

			image(modifiedImg, 0, 0,width,height);
		}

		public void threshold( PImage p_img ){
			init(p_img);
			for (int i = 0; i < p_img.pixels.length; i++) {
				c = p_img.pixels[i];

				modifiedImg.pixels[i] = c;

			}
			modifiedImg.updatePixels( );

			// The threshold level is 0.4 on a 0 to 1 scale. Brighter pixels turn white and the
			// rest turn black.
			modifiedImg.filter( THRESHOLD, 0.4f);

			image(modifiedImg, 0, 0,width,height);
		}

		public void sepia( PImage p_img ){
			init(p_img);
			for (int i = 0; i < p_img.pixels.length; i++) {
				c = p_img.pixels[i];
				r = red(c);
				b = blue(c);
				g = green(c);
				av = (r+g+b)/3;
				// color() clamps each channel to 255, so bright pixels saturate in red first. An
				// average of 220 gives red 264, shown as 255, green 198 and blue 110.
				cc = color(av * 1.2f, av * 0.9f, av * 0.5f);
				modifiedImg.pixels[i] = cc;
			}
			modifiedImg.updatePixels( );

			image(modifiedImg, 0, 0,width,height);
		}

		public void invert( PImage p_img ){
			init(p_img);
			for (int i = 0; i < p_img.pixels.length; i++) {
				c = p_img.pixels[i];
				r = red(c);
				b = blue(c);
				g = green(c);
				cc = color(255 - r, 255 - g, 255 - b);
				modifiedImg.pixels[i] = cc;
			}
			modifiedImg.updatePixels( );

			image(modifiedImg, 0, 0,width,height);
		}

		public void posterize( PImage p_img ){
			init(p_img);
			for (int i = 0; i < p_img.pixels.length; i++) {
				c = p_img.pixels[i];

				modifiedImg.pixels[i] = c;

			}
			modifiedImg.updatePixels( );

			// A level of 2 leaves two values per channel.
			modifiedImg.filter( POSTERIZE, 2);

			image(modifiedImg, 0, 0,width,height);
		}

		public void warhol1( PImage p_img ){
			init(p_img);

			for (int i = 0; i < p_img.pixels.length; i++) {
				c = p_img.pixels[i];
				r = red(c);
				b = blue(c);
				g = green(c);
				av = (r+g+b)/3;

				if ( av > 128 ){
					// Any average above 128 multiplied by 5 exceeds 255, so red is always full and
					// the pixel's brightness only changes green and blue. Darker pixels become
					// plain yellow.
					cc = color( av * 5, av * 0.5f, av * 0.5f );
				}
				else {
					cc = color(255, 255, 0);
				}
				modifiedImg.pixels[i] = cc;
			}
			modifiedImg.updatePixels( );

			image(modifiedImg, 0, 0,width,height);
		}

		public void warhol2( PImage p_img ){
			init(p_img);

			for (int i = 0; i < p_img.pixels.length; i++) {
				c = p_img.pixels[i];
				r = red(c);
				b = blue(c);
				g = green(c);
				av = (r+g+b)/3;

				// Three brightness bands are used: below 20 gives red, above 128 gives (100, 255,
				// 0), and everything in between gives yellow.
				if ( av < 20 ){
					th1 = 255;
					th2 = 0;
					th3 = 0;
				}
				else if ( av > 128 ){
					th1 = 100;
					th2 = 255;
					th3 = 0;
				}

				else {
					th1 = 255;
					th2 = 255;
					th3 = 0;
				}
				cc = color(th1, th2, th3);
				modifiedImg.pixels[i] = cc;
			}
			modifiedImg.updatePixels( );

			image(modifiedImg, 0, 0,width,height);
		}

	}

	//Main function used when running the sketch as an application
	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#F0F0F0", "FotoFasto" });
	}
	
}
