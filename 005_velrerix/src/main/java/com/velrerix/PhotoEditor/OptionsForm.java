/*
 * Builds one LCDUI form whose contents are rebuilt on demand for each editor dialog: resize, file
 * name, image info, level gauge, channel gauges, preferences, point-pair message and confirmation
 * message. Each show method clears the items and commands, appends the items it needs, installs an
 * item state listener where edits must update app state, and then moves focus to the first item.
 * The two commandAction methods turn screen and item commands into EditorApp.changeState
 * transitions chosen by the current state. showMessage and showScreen record nextState,
 * previousState, returnState and previousDisplay so that OK and Back can later return to the right
 * screen. Preferences move between the choice groups, the app fields and a six-byte record in the
 * "PEsettings" record store.
 */
package com.velrerix.PhotoEditor;

import com.velrerix.Framework.utils.TextLoader;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both screen and item command listener, so one instance handles commands for every layout
 * it shows. Each show method expects the fields built in initControls.
 */
public class OptionsForm extends Form implements CommandListener, ItemCommandListener {
    
    /**
     * Shared editor application; holds the sizes, modes and display targets that the dialogs read
     * and write.
     */
    private EditorApp app;

    // commands
    public Command okCommand;
    /**
     * Commands are created once in initCommands and added to or removed from the form and its
     * items as layouts change. The handlers tell them apart by identity, not by label.
     */
    public Command backCommand;
    public Command helpCommand;
    public Command changeCommand;
    public Command morphNowCommand;
    public Command addPointCommand;
    public Command applyItemCommand;
    public Command editItemCommand;
    public Command toggleItemCommand;
    public Command cancelCommand;

     // OptionForm items
    ChoiceGroup browserViewChoice;
    ChoiceGroup modeChoice;
    ChoiceGroup orientationChoice;
    ChoiceGroup imageFormatChoice;
    ChoiceGroup resolutionChoice;
    ChoiceGroup qualityChoice;
    ChoiceGroup smoothingChoice;
    ChoiceGroup enableChoice;
    ChoiceGroup viewModeChoice;
    ChoiceGroup confirmationsChoice;
    ChoiceGroup scaleChoice;
    /**
     * Single-checkbox groups on the resize form. Their checked state is mirrored in primaryOn,
     * secondaryOn and tertiaryOn.
     */
    ChoiceGroup primaryToggle, secondaryToggle, tertiaryToggle;
    
    String[] resolutionNames;
    String[] orientationNames;
    String[] onOffNames;
    String[] qualityNames;
    String[] viewModeNames;
    String[] sizeNames;
    String[] extensionNames;
    /**
     * Scratch arrays sized to the choice group lengths, which is two each. getSelectedFlags fills
     * them when preferences are shown or saved.
     */
    boolean[] smoothingFlags;
    boolean[] confirmationsFlags;

    public TextField widthField;
    public TextField heightField;
    public TextField fileNameField;
    public TextField phoneNumberField;
    public TextField messageField;
    public TextField titleField;
    StringItem pathItem;
    boolean advanced;
    StringItem messageItem;
    /**
     * Six interactive channel gauges ranging 0..200. The value 100 is shown as 0, so each label
     * carries value minus 100.
     */
    Gauge[] channelGauges = new Gauge[6];
    Gauge levelGauge;
    StringItem infoItem;
    String channelLabels[];
    /**
     * primaryOn decides in clampSize whether width and height stay tied to the aspect ratio. It
     * starts true, matching the checked primary box in showResizeForm.
     */
    private boolean primaryOn = true;
    private boolean secondaryOn = false;
    private boolean tertiaryOn = false;
    /**
     * Set by focusFirstItem: the item count at focus time and the index of the focused item.
     */
    int itemCount;
    int currentIndex;
    /**
     * Last signed value of each channel gauge as text, value minus 100, written by the channel
     * gauge listener.
     */
    String[] gaugeValues = new String[6];
    private Display display;

    // Persistent storage records store object
    private RecordStore recordStore;
    // Persistent storage buffer:
    public static byte settingsBuffer[]= new byte[8];
    
    /** Creates a new instance of OptionsForm */
    public OptionsForm(EditorApp app) throws Exception {
        // Calls Form with a null title; each show method sets its own title.
        super(null);
        try{
        this.app = app; 
        display = app.getDisplay();
        //Create commands and items:
        initControls();
        //Add listener:
        this.setCommandListener(this);
        } catch (Exception e){throw e;}
    }

    /**
     * Builds all ten commands from localized text. applyItemCommand and editItemCommand share text
     * 85 but differ in priority, and changeCommand and toggleItemCommand share text 88. The
     * handlers compare references, so identical labels cause no mix-up.
     */
    void initCommands(){
        okCommand = new Command(TextLoader.getText(179), Command.OK, 1);
        backCommand = new Command(TextLoader.getText(245), null, Command.BACK, 0);
        helpCommand = new Command(TextLoader.getText(6), Command.CANCEL, 16);
        changeCommand = new Command(TextLoader.getText(88), null, Command.OK, 2);
        morphNowCommand = new Command(TextLoader.getText(133), null, Command.SCREEN, 3);
        addPointCommand = new Command(TextLoader.getText(198), null, Command.SCREEN, 4);
        applyItemCommand = new Command(TextLoader.getText(85), Command.SCREEN, 1);
        editItemCommand = new Command(TextLoader.getText(85), Command.SCREEN, 2);
        toggleItemCommand = new Command(TextLoader.getText(88), null, Command.SCREEN, 1);
        cancelCommand = new Command(TextLoader.getText(180), null, Command.CANCEL, 0);
    }

    /**
     * Must run initOptionArrays first, because the choice group constructors and the gauge loop
     * read the arrays it fills. An exception here propagates to the constructor and on to the
     * caller.
     */
    void initControls() throws Exception {
        try{
        //commands
        initCommands();initOptionArrays();
        //Texboxes
        primaryToggle = new ChoiceGroup(TextLoader.getText(103), ChoiceGroup.MULTIPLE );
        primaryToggle.append(TextLoader.getText(90)+"/"+TextLoader.getText(91), null);

        secondaryToggle = new ChoiceGroup(TextLoader.getText(104), ChoiceGroup.MULTIPLE );
        secondaryToggle.append(TextLoader.getText(90)+"/"+TextLoader.getText(91), null);

        tertiaryToggle = new ChoiceGroup(TextLoader.getText(105), ChoiceGroup.MULTIPLE );
        tertiaryToggle.append(TextLoader.getText(90)+"/"+TextLoader.getText(91), null);

        // Choicegroups
        resolutionChoice = new ChoiceGroup(TextLoader.getText(145),
                                           ChoiceGroup.POPUP, resolutionNames, null);

        orientationChoice = new ChoiceGroup(TextLoader.getText(142),
                                            ChoiceGroup.POPUP, orientationNames, null);
        smoothingChoice = new ChoiceGroup(TextLoader.getText(141),
                                          ChoiceGroup.POPUP, onOffNames, null);

        qualityChoice = new ChoiceGroup(TextLoader.getText(140),
                                        ChoiceGroup.POPUP, qualityNames, null);

        confirmationsChoice = new ChoiceGroup(TextLoader.getText(138),
                                      ChoiceGroup.POPUP, onOffNames, null);
        enableChoice = new ChoiceGroup(TextLoader.getText(69),
                                       ChoiceGroup.MULTIPLE, new String[] {TextLoader.getText(69)}, null);

        viewModeChoice = new ChoiceGroup(TextLoader.getText(14),
                                      ChoiceGroup.POPUP, viewModeNames, null);
        // Sized from the popup groups so that getSelectedFlags gets arrays of the exact length it
        // needs, two entries each here.
        smoothingFlags = new boolean[smoothingChoice.size()];
        confirmationsFlags = new boolean[confirmationsChoice.size()];

        // Exclusive groups with a preset selection: the browser view starts at index 0 and the
        // mode at index 1, the second of three size names.
        browserViewChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE,
                                       viewModeNames, null);
        browserViewChoice.setSelectedIndex(0,true);

        modeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE,
                                       sizeNames, null);
        modeChoice.setSelectedIndex(1,true);

        imageFormatChoice = new ChoiceGroup(TextLoader.getText(84), ChoiceGroup.POPUP, extensionNames, null);
        // Three scale options are appended in text order 135, 137, 136, so the indices do not
        // follow the text numbers.
        scaleChoice = new ChoiceGroup(TextLoader.getText(134), ChoiceGroup.EXCLUSIVE );
        scaleChoice.append(TextLoader.getText(135), null);
        scaleChoice.append(TextLoader.getText(137), null);
        scaleChoice.append(TextLoader.getText(136), null);

        // Textboxes
        widthField = new TextField(TextLoader.getText(101), "", 3, TextField.NUMERIC);
        // Width and height accept at most three digits in numeric mode, which caps typed sizes at
        // 999 before clampSize narrows them further.
        heightField = new TextField(TextLoader.getText(102), "", 3, TextField.NUMERIC);
        fileNameField = new TextField(TextLoader.getText(83), "", 60, TextField.ANY);
        phoneNumberField = new TextField(TextLoader.getText(76), "", 30, TextField.PHONENUMBER);
        messageField = new TextField(TextLoader.getText(77), "", 80, TextField.ANY);
        titleField = new TextField("", TextLoader.getText(78), 50, TextField.ANY);
        pathItem = new StringItem(TextLoader.getText(87), "");
        messageItem = new StringItem("", "");
        // Starts with text "0"; showInfo overwrites it each time it runs.
        infoItem = new StringItem("", "0");

        // Gauges start at 0 here; showChannelGauges moves each one to the midpoint 100 before it
        // is shown.
        for (int i=0; i<6; i++){
            channelGauges[i] = new Gauge(channelLabels[i], true, 200 , 0);
            channelGauges[i].setLayout(Item.LAYOUT_CENTER);
        }

        // Level gauge runs 0..20 and starts at 7; showLevelGauge resets it to 7 on every display.
        levelGauge = new Gauge(TextLoader.getText(61), true, 20, 7);
         
        } catch (Exception e) {throw e;}
    }

    /**
     * Fills the localized label arrays. Entry order is significant because indices are stored and
     * compared elsewhere: resolution index i selects the i-th base size in saveSettings, and
     * orientation, on/off and view mode index 0 is the first entry listed here.
     */
    void initOptionArrays(){
        resolutionNames =  new String[] { TextLoader.getText(146), TextLoader.getText(150),
                                          TextLoader.getText(149), TextLoader.getText(147),
                                          TextLoader.getText(148), TextLoader.getText(151)};
        orientationNames = new String[] { TextLoader.getText(143), TextLoader.getText(144) };
        onOffNames = new String[] { TextLoader.getText(152), TextLoader.getText(153) };
        qualityNames = new String[] { TextLoader.getText(99) , TextLoader.getText(84) };
        viewModeNames = new String[] { TextLoader.getText(16) , TextLoader.getText(17) };
        sizeNames = new String[] { TextLoader.getText(31), TextLoader.getText(32), TextLoader.getText(33)};
        // File extensions are literal text, not localized: index 0 is jpg and index 1 is png.
        extensionNames = new String[] { "jpg", "png"};
        channelLabels = new String[] {TextLoader.getText(54), TextLoader.getText(55),TextLoader.getText(56),
          TextLoader.getText(57),TextLoader.getText(58),TextLoader.getText(59) };
    }

    /**
     * Requires at least one appended item, since get(0) on an empty form throws. Every show method
     * calls this after appending its items.
     */
    void focusFirstItem(){
        itemCount = size();
        currentIndex = 0;
        display.setCurrentItem(get(currentIndex));
    }

    /**
     * Rebuilds the form as the resize dialog and returns false if any step throws. Primary starts
     * on and the other two toggles off, and both the booleans and the checkboxes are reset so that
     * they agree.
     */
    public boolean showResizeForm(){
        try{
         this.deleteAll();
         //Set form title
         this.setTitle(TextLoader.getText(125));
         //Correct command set:
         removeAllCommands();
         //Correct command set:
         this.removeCommand(backCommand);
         setPrimaryOn(true); setSecondaryOn(false); setTertiaryOn(false);
         primaryToggle.setSelectedIndex(0,true);secondaryToggle.setSelectedIndex(0,false); tertiaryToggle.setSelectedIndex(0,false);
         // In blueboxMode only the primary toggle is shown, so secondaryOn and tertiaryOn keep the
         // false value set above.
         this.append(widthField);this.append(heightField);
         this.append(primaryToggle);
         if (!app.blueboxMode){
             this.append(secondaryToggle);this.append(tertiaryToggle);}
         // Fields show app.aspectWidth and aspectHeight truncated to int, for example 133.3
         // becomes "133".
         widthField.setString(String.valueOf((int)app.aspectWidth));
         heightField.setString(String.valueOf((int)app.aspectHeight));
         widthField.notifyStateChanged();
         heightField.notifyStateChanged();
         attachItemCommands();
          // Each field edit is passed to app.applyOptions with -1 for the untouched side, the same
          // marker clampSize checks. Both fields are then rewritten from the recomputed sizes, so
          // the other field follows the aspect ratio.
          this.setItemStateListener(new ItemStateListener() {
            public void itemStateChanged(Item item) {
                if (item == widthField){
                    try{
                    // An empty or non-numeric field raises NumberFormatException, which is
                    // swallowed so the app sizes stay unchanged.
                    app.applyOptions(Integer.valueOf(widthField.getString()).intValue(),-1);
                    widthField.setString(String.valueOf((int)app.aspectWidth));
                    heightField.setString(String.valueOf((int)app.aspectHeight));
                    } catch ( NumberFormatException e){}
                } else if (item == heightField){
                    try{
                        app.applyOptions(-1,Integer.valueOf(heightField.getString()).intValue());
                        widthField.setString(String.valueOf((int)app.aspectWidth));
                        heightField.setString(String.valueOf((int)app.aspectHeight));
                    } catch ( NumberFormatException e){}
                }  else if (item == primaryToggle) {
                    // A user tap on the checkbox reaches this listener and flips the mirrored
                    // boolean. toggleItemCommand flips the box in code, which does not call the
                    // listener, so it flips the boolean itself.
                    setPrimaryOn(!primaryOn);
                } else if (item == secondaryToggle) {
                    setSecondaryOn(!secondaryOn);
                } else if (item == tertiaryToggle) {
                    setTertiaryOn(!tertiaryOn);
                }
            }
         });
         this.addCommand(cancelCommand);
         focusFirstItem();
        }
        catch(Exception e){return false;} 
     return true;
   }

    /**
     * Replaces the form with a three-paragraph message and offers morph now, add point and back
     * commands. It also makes the form current itself, unlike the boolean show methods.
     */
    public void showPointPairAdded() {
          removeAllCommands();
          this.deleteAll();
          this.setTitle(TextLoader.getText(35));
          messageItem.setText(TextLoader.getText(192) + "\n\n" + TextLoader.getText(193) +
                              "\n\n" + TextLoader.getText(194));
          this.append(messageItem);
          this.addCommand(morphNowCommand);
          this.addCommand(addPointCommand);
          this.addCommand(backCommand);
          display.setCurrent(this);
    }


    /**
     * Shows name, format and path with per-item commands; format is reset to jpg each time. On
     * failure it still focuses the first item and returns false.
     */
    public boolean showFileNameForm(){
        boolean result = true;
        try{
        this.deleteAll();
        this.setTitle(TextLoader.getText(86));
        imageFormatChoice.setSelectedIndex(0,true);
        this.append(fileNameField);
        this.append(imageFormatChoice);
        this.append(pathItem);
        // The name field may still carry applyItemCommand from an earlier layout, so it is swapped
        // for editItemCommand here.
        fileNameField.removeCommand(applyItemCommand);
        fileNameField.addCommand(editItemCommand);
        pathItem.addCommand(editItemCommand);
        pathItem.addCommand(changeCommand);
        imageFormatChoice.addCommand(editItemCommand);
        imageFormatChoice.addCommand(changeCommand);
        // Clears any listener left by an earlier layout so that edits here do not reach resize or
        // gauge logic.
        this.setItemStateListener(null);
        fileNameField.setItemCommandListener(this);
        imageFormatChoice.setItemCommandListener(this);
        pathItem.setItemCommandListener(this);
        removeAllCommands();
        this.addCommand(cancelCommand);
        } catch (Exception e) {result = false;} 
        focusFirstItem();
        return result;
    }

    /**
     * Shows dimensions for the active layer or, when no layer is active, the file name and canvas
     * size. Returns false if building the text throws.
     */
    public boolean showInfo(){
         try{
         this.deleteAll();
         removeAllCommands();
         this.setTitle(TextLoader.getText(98));
         if (app.editorCanvas.layer.isActive()) {
          infoItem.setText(
                TextLoader.getText(99)+": "+
                TextLoader.getText(39)+"\n"+
                TextLoader.getText(101)+":"+
                app.editorCanvas.layer.width+"\n"+TextLoader.getText(102)+": "+
                app.editorCanvas.layer.height);
         } else {
          infoItem.setText(app.fileName+"\n"+
                TextLoader.getText(101)+
                ":"+app.editorCanvas.width+"\n"+
                TextLoader.getText(102)+
                ": "+app.editorCanvas.height);
         }
         this.append(infoItem);
         // removeAllCommands above already dropped helpCommand, so this leaves the command set
         // unchanged.
         this.removeCommand(this.helpCommand);
         this.addCommand(this.changeCommand);
         this.addCommand(this.okCommand);
         this.addCommand(this.backCommand);
         }
         catch(Exception e){return false;} 
        return true;
    }

    /**
     * Shows the level gauge reset to 7 with its value appended to the title in the label, for
     * example "title:7".
     */
    public boolean showLevelGauge(){
        boolean result = true;
        try{
         this.deleteAll();
         removeAllCommands();
         this.setTitle(TextLoader.getText(61));
         levelGauge.setValue(7);
         levelGauge.setLabel(this.getTitle()+":"+levelGauge.getValue());
         int formWidth = this.getWidth();
         // Preferred width is the form width minus 60 pixels; -1 leaves the height to the
         // implementation.
         levelGauge.setPreferredSize(formWidth - 60, -1);
         levelGauge.setLayout(Item.LAYOUT_LEFT);
         this.append(levelGauge);
         this.addCommand(okCommand);
         this.addCommand(cancelCommand);
         levelGauge.notifyStateChanged();
         // Rewrites the label on every gauge move so that it shows the current value beside the
         // title.
         this.setItemStateListener(new ItemStateListener() {
                public void itemStateChanged(Item item) {
                    if (item == levelGauge){
                     levelGauge.setLabel(OptionsForm.this.getTitle()+":"+String.valueOf(levelGauge.getValue()));
                    }
                }});
         } catch (Exception e) {
             result = false;
         }
         focusFirstItem();
         return result;
     }

    /**
     * Shows the six channel gauges centered at 100 with label values "0", and installs a listener
     * that snaps moves to steps of 5. Returns false if any step throws.
     */
    public boolean showChannelGauges(){
        boolean result = true;
        this.deleteAll();
        this.setTitle(TextLoader.getText(53));
        try{
            int margin = 60;
            int gaugeWidth = this.getWidth()-margin;
            // Gauge width is the form width minus a 60-pixel margin, but never below 100 pixels.
            if (gaugeWidth < 100){gaugeWidth = 100;}
            for (int i=0; i<6; i++){
             channelGauges[i].setValue(100);
             this.append(channelGauges[i]);
             channelGauges[i].notifyStateChanged();
             // The number after the last ':' is what the listener parses to recover the previous
             // value, so this "label:0" format must be kept.
             channelGauges[i].setLabel(channelLabels[i]+":"+"0");
             channelGauges[i].setPreferredSize(gaugeWidth, -1);
            }
           display.setCurrentItem(channelGauges[0]);
            // The previous value is recovered as label number plus 100. A move below it snaps down
            // and any other move snaps up, in steps of 5 pixels of gauge value.
            this.setItemStateListener(new ItemStateListener() {
                public void itemStateChanged(Item item) {
                  String currentLabel;
                  int remainder;
                  // Defaults to gauge 0 if the item matches none of the six.
                  int channelIndex = 0;
                  for(int i=0; i<6; i++) {
                     if (item == channelGauges[i]){channelIndex = i;}
                  }
                  // A label not ending in an integer after ':' makes Integer.valueOf throw; the
                  // outer commandAction is not involved, so the exception escapes the listener.
                  currentLabel = channelGauges[channelIndex].getLabel();
                  // Check the direction:
                  if (channelGauges[channelIndex].getValue() <
                      (Integer.valueOf(currentLabel.substring(currentLabel.lastIndexOf(':')+1))).intValue()+100) {
                      // Moving down, remainder is v%5 - 5, and result = v + 4*remainder. From 100
                      // a step to 99 gives remainder -1 and result 95; from 95 a step to 94 gives
                      // 90.
                      remainder = channelGauges[channelIndex].getValue()%5 - 5;
                  } else {
                      // Moving up, remainder is v%5. From 100 a step to 101 gives remainder 1 and
                      // result 101 - 1 + 5 = 105.
                      remainder = channelGauges[channelIndex].getValue()%5;
                  }
                  int result = channelGauges[channelIndex].getValue()-remainder+remainder*5;
                  // Only the upper end is clamped: a snap past 200, such as 198 rising to 199 with
                  // result 215, is set to the maximum 200.
                  if (result > channelGauges[channelIndex].getMaxValue()){
                    channelGauges[channelIndex].setValue(channelGauges[channelIndex].getMaxValue());
                  } else {
                    channelGauges[channelIndex].setValue(result);
                  }
                  // Stored as signed offset, for example a value of 105 is kept and shown as "5".
                  gaugeValues[channelIndex] =
                    String.valueOf(channelGauges[channelIndex].getValue()-100);
                  //Modify the label:
                  channelGauges[channelIndex].setLabel(
                      currentLabel.substring(0,currentLabel.lastIndexOf(':')+1)+gaugeValues[channelIndex]);
                }
            });
            // Commands are replaced only after the gauges and listener are in place; any exception
            // earlier skips this and returns false.
            removeAllCommands();
            this.addCommand(backCommand);
            this.addCommand(helpCommand);
            this.addCommand(okCommand);
        }catch(Exception e){result = false;}
        focusFirstItem();
        return result;
    }

    /**
     * Loads each preference choice from app state, appends the six groups with their item
     * commands, and leaves only cancel at form level. On failure it switches to state 158 but
     * still focuses the first item.
     */
    public void showPreferences(){
        try{
          this.deleteAll();
          this.setTitle(TextLoader.getText(139));
          // Index 0 of the on/off pair means on, the same rule saveSettings applies when it reads
          // confirmationsFlags[0].
          if(app.confirmationsOn){
            confirmationsChoice.setSelectedIndex(0,true);
          } else {
            confirmationsChoice.setSelectedIndex(1,true);
          }
          // These reads capture the current selections into the flag arrays before the indices
          // below are applied.
          smoothingChoice.getSelectedFlags(smoothingFlags);
          confirmationsChoice.getSelectedFlags(confirmationsFlags);
          // The app index getters must return a value inside each group's range, otherwise
          // setSelectedIndex throws and the catch changes state.
          resolutionChoice.setSelectedIndex(app.getResolutionIndex(),true);
          viewModeChoice.setSelectedIndex(app.getViewModeIndex(),true);
          orientationChoice.setSelectedIndex(app.getOrientationIndex(),true);
          if (app.isAutoRefresh()){
           smoothingChoice.setSelectedIndex(0,true);
          } else {
           smoothingChoice.setSelectedIndex(1,true);
          }
          qualityChoice.setSelectedIndex(app.getQualityIndex(),true);
          // Reapplies the confirmations flags read just after its index was set above, so the
          // shown selection matches app.confirmationsOn.
          confirmationsChoice.setSelectedFlags(confirmationsFlags);
          this.append(confirmationsChoice);
          this.append(qualityChoice);
          this.append(smoothingChoice);
          this.append(orientationChoice);
          this.append(resolutionChoice);
          this.append(viewModeChoice);
          attachChoiceCommands();
          removeAllCommands();
          this.addCommand(cancelCommand);
        } 
        catch(Exception e){
            // Any failure here jumps to state 158 instead of leaving a half-built preferences
            // form.
            EditorApp.changeState((short)158,EditorApp.currentState);}
        focusFirstItem();
    }

    /**
     *  Let the user know what's happening and go on to
     *  nextView after confirmation
     */

    public void showMessage(String title,String message, short nextView){
        // nextState is recorded first so that the catch below and OK in state 645 both know where
        // to go.
        try{
        EditorApp.nextState = nextView;
        // With confirmations off the message is skipped and the app goes straight to nextView.
        if (app.confirmationsOn){
         this.deleteAll();
         this.messageItem.setLabel("");
         this.setTitle(title);
         messageItem.setText(message); 
         this.append(messageItem);
         removeAllCommands();
         this.addCommand(helpCommand);
         this.addCommand(okCommand);
         // Must run before the change to 645, because it reads currentState: only 644 and 698 get
         // Back, the two previous states the Back handler for 645 knows.
         updateBackCommand();
         display.setCurrent(this);  
         // Saved so that Back in state 645 can tell which screen raised the message.
         EditorApp.previousState = EditorApp.currentState;
         EditorApp.changeState((short)645,EditorApp.currentState);
        } else {
          EditorApp.changeState(nextView,EditorApp.currentState);
        }
        } catch (Exception e){
            // If showing the message fails, the flow still moves on to nextState rather than
            // stopping.
            EditorApp.changeState(EditorApp.nextState,EditorApp.currentState);
        }
    }

    /**
     *  Read/Write methods
     */
    public boolean getPrimaryOn() {
        return primaryOn;
    }
    /**
     * Setters are private so that the booleans change only alongside their checkboxes in this
     * class; the public getters feed clampSize and other readers.
     */
    private void setPrimaryOn(boolean value) {
        this.primaryOn = value;
    }

    public boolean getSecondaryOn() {
        return secondaryOn;
    }
    private void setSecondaryOn(boolean value) {
        this.secondaryOn = value;
    }

    public boolean getTertiaryOn() {
        return tertiaryOn;
    }
    private void setTertiaryOn(boolean value) {
        this.tertiaryOn = value;
    }

    /* Attach commands  to items */

    private void attachItemCommands() {
        // editItemCommand may remain on widthField from an earlier layout, so it is removed before
        // apply is added.
        widthField.removeCommand(editItemCommand);
        widthField.addCommand(applyItemCommand);
        heightField.addCommand(applyItemCommand);

        primaryToggle.addCommand(toggleItemCommand);
        primaryToggle.addCommand(applyItemCommand);

        secondaryToggle.addCommand(toggleItemCommand);
        secondaryToggle.addCommand(applyItemCommand);

        tertiaryToggle.addCommand(toggleItemCommand);
        tertiaryToggle.addCommand(applyItemCommand);

        // Add listener:
        widthField.setItemCommandListener(this);
        heightField.setItemCommandListener(this);
        primaryToggle.setItemCommandListener(this);
        secondaryToggle.setItemCommandListener(this);
        tertiaryToggle.setItemCommandListener(this);
    }

    /**
     * Gives each preference group help, apply and change commands and routes them to the item
     * commandAction below.
     */
    public void attachChoiceCommands(){

          confirmationsChoice.addCommand(helpCommand);
          confirmationsChoice.addCommand(changeCommand);
          confirmationsChoice.addCommand(applyItemCommand);

          smoothingChoice.addCommand(helpCommand);
          smoothingChoice.addCommand(applyItemCommand);
          smoothingChoice.addCommand(changeCommand);

          qualityChoice.addCommand(helpCommand);
          qualityChoice.addCommand(applyItemCommand);
          qualityChoice.addCommand(changeCommand);

          orientationChoice.addCommand(helpCommand);
          orientationChoice.addCommand(applyItemCommand);
          orientationChoice.addCommand(changeCommand);

          viewModeChoice.addCommand(helpCommand);
          viewModeChoice.addCommand(applyItemCommand);
          viewModeChoice.addCommand(changeCommand);

          resolutionChoice.addCommand(helpCommand);
          resolutionChoice.addCommand(applyItemCommand);
          resolutionChoice.addCommand(changeCommand);

          // Set command listeners:
          smoothingChoice.setItemCommandListener(this);
          qualityChoice.setItemCommandListener(this);
          orientationChoice.setItemCommandListener(this);
          confirmationsChoice.setItemCommandListener(this);
          resolutionChoice.setItemCommandListener(this);
          viewModeChoice.setItemCommandListener(this);
    }

    /**
     * Copies every preference choice into app state, applies view mode and base size to the
     * canvas, then writes the record. Returns false only when storing fails, after the app state
     * has already changed.
     */
    public boolean saveSettings() {
        boolean result = true;
          // Flag 0 set means the first entry, on, is selected.
          confirmationsChoice.getSelectedFlags(confirmationsFlags);
          if(confirmationsFlags[0]){
            app.confirmationsOn = true;
          } else {
            app.confirmationsOn = false;
          }
          smoothingChoice.getSelectedFlags(smoothingFlags);
          if(smoothingFlags[0]){
            app.enableAutoRefresh();
          } else{
            app.disableAutoRefresh();}

          // Only indices 0 and 1 exist, so exactly one branch runs; each calls finishEdit with the
          // current landscape flag kept.
          switch(viewModeChoice.getSelectedIndex()){
              case 0:
              {
                  app.editorCanvas.finishEdit(
                          (byte)0,app.editorCanvas.isLandscape());
                  app.setViewModeIndex((byte)0);
                  break;
               }
              case 1:
              {
                  app.editorCanvas.finishEdit(
                          (byte)1,app.editorCanvas.isLandscape());
                  app.setViewModeIndex((byte)1);
                  break;
               }
          }
          //Resolution:
          switch(resolutionChoice.getSelectedIndex()){
              // Resolution index maps to base size in array order: 0 is 320x240, 1 is 160x120, 2
              // is 132x176, 3 is 128x96, 4 is 130x130 and 5 is 101x80.
              case 0: //320x240
              {
                  app.resolutionIndex = 0;
                  app.editorCanvas.applyBaseSize((short)320,(short)240,true);
                  app.resolutionChanged = true;
                  break;
              }
              case 1: // 160x120
              {
                  app.resolutionIndex = 1;
                  app.editorCanvas.applyBaseSize((short)160,(short)120,true);
                  app.resolutionChanged = true;
                  break;
              }
              case 2: // 132x176
              {
                  app.resolutionIndex = 2;
                  app.editorCanvas.applyBaseSize((short)132,(short)176,true);
                  app.resolutionChanged = true;
                  break;
              }
              case 3: // 128x96
              {
                  app.resolutionIndex = 3;
                  app.editorCanvas.applyBaseSize((short)128,(short)96,true);
                  app.resolutionChanged = true;
                  break;
              }
              case 4: // 130x130
              {
                  app.resolutionIndex = 4;
                  app.editorCanvas.applyBaseSize((short) 130, (short) 130, true);
                  app.resolutionChanged = true;
                  break;
              }
              case 5: // 101x80
              {
                  app.resolutionIndex = 5;
                  app.editorCanvas.applyBaseSize((short)101,(short)80,true);
                  app.resolutionChanged = true;
                  break;
              }
          }
          // Target size copies the canvas base size after applyBaseSize, so it follows the
          // resolution chosen above.
          app.targetWidth = app.editorCanvas.baseWidth;
          app.targetHeight = app.editorCanvas.baseHeight;

          // Quality
          app.qualityIndex = (byte)qualityChoice.getSelectedIndex();

          // Orientation
          switch(orientationChoice.getSelectedIndex()){
              // Orientation index 0 sets primaryOrientation true and index 1 sets it false; the
              // index itself is also kept for storing.
              case 0:
              {
                  app.primaryOrientation = true;
                  app.orientationIndex = 0;
                  break;
              }
              case 1:
              {
                  app.primaryOrientation = false;
                  app.orientationIndex = 1;
                  break;
              }
          }
          // Save options record if possible:
          try{
            // A failed store is reported through the return value only; the settings already
            // applied to the app are not undone.
            saveSettingsRecord();
          } catch (Exception e){
            result = false;
          } 
        return result;
    }

    /**
     * removeCommand ignores commands not present, so calling this on any layout leaves the form
     * with none of the ten.
     */
    public void removeAllCommands(){
        // Remove all commands:
        this.removeCommand(this.okCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.changeCommand);
        this.removeCommand(this.morphNowCommand);
        this.removeCommand(this.addPointCommand);
        this.removeCommand(this.applyItemCommand);
        this.removeCommand(this.editItemCommand);
        this.removeCommand(this.toggleItemCommand);
        this.removeCommand(this.cancelCommand);
        
    }

     /**
      * Shows text in the app's progress form, not this form, under title text 6, the same text as
      * helpCommand's label.
      */
     public void showTextView(String text){
     app.progressForm.deleteAll();
     app.progressForm.setTitle(TextLoader.getText(6));
     app.progressForm.append(text);
     display.setCurrent(app.progressForm);
     }

    /**
     *  Command action method
     */
    public void commandAction(Command c, Displayable d) {
        // Any exception in a transition sends the app to state 158.
        try{
            // A negative current state means commands are ignored.
            if (EditorApp.currentState < 0){return;}
            if (c == this.okCommand ){
                switch(EditorApp.currentState){
                    case 188:{ EditorApp.changeState((short)96,(short)188);break; }
                    case 693:{ EditorApp.changeState((short)419,(short)693);break; }
                    // OK on the confirmation message continues to the nextState that showMessage
                    // stored. Four specific targets also mark the app as started.
                    case 645:
                    {
                        EditorApp.changeState(EditorApp.nextState,EditorApp.currentState);
                        if (EditorApp.nextState == 828 || EditorApp.nextState == 727 || EditorApp.nextState == 703 || EditorApp.nextState == 707){
                            app.setStarted(true);
                        }
                        break;
                    }
                    case 15:
                    {
                        EditorApp.changeState((short)445,(short)15);
                        break;
                    }
                    case 16:
                    {
                        EditorApp.changeState((short)38,(short)16);
                        break;
                    }
                    case 657:
                    {
                        EditorApp.changeState((short)658,(short)657);
                        break;
                    }
                    case 9:
                    {
                        EditorApp.changeState((short)443,(short)9);
                        break;
                    }
                    case 789:
                    {
                         // State 789 is the help text view set up by showScreen; OK and Back
                         // restore the display and state saved there.
                         display.setCurrent(app.previousDisplay);
                        EditorApp.changeState(app.returnState,(short)789);
                        break;
                    }
                }
            } //End if Ok
            else if (c == this.backCommand ) {
                // Back from the help view returns to the display and state that showScreen
                // recorded.
                if (EditorApp.currentState == 789){                    
                    display.setCurrent(app.previousDisplay);
                    EditorApp.changeState(app.returnState,(short)789);
                } else  if (EditorApp.currentState == 645) {
                    // Check where to go:
                    switch (EditorApp.previousState){
                        // Back from a confirmation raised in state 644 also drops bluebox commands
                        // and mode, and one raised in 698 clears morph mode; both go to state 158.
                        case 644:{app.removeBlueboxCommands();app.blueboxMode = false;EditorApp.changeState((short)158,EditorApp.currentState);break;}
                        case 698:{app.morphMode = false;EditorApp.changeState((short)158,EditorApp.currentState);break;}
                    }
                } else {
                    // Most states go back to 38; 9, 171, 632 and 709 go to 105, 72, 158 and 712.
                    // Unlisted states do nothing.
                    switch(EditorApp.currentState){
                        case 5:
                        {
                            EditorApp.changeState((short)38,(short)5);
                            break;
                        }
                        case 6:
                        {
                            EditorApp.changeState((short)38,(short)6);
                            break;
                        }
                        case 8:
                        {
                            EditorApp.changeState((short)38,(short)8);
                            break;
                        }
                        case 9:
                        {
                            EditorApp.changeState((short)105,(short)9);
                            break;
                        }
                        case 16:
                        {
                            EditorApp.changeState((short)38,(short)16);
                            break;
                        }
                        case 37:
                        {
                            EditorApp.changeState((short)38,(short)37);
                            break;
                        }
                        case 42:
                        {
                            EditorApp.changeState((short)38,(short)42);break;
                        }
                        case 212: { EditorApp.changeState((short)38,(short)212);break; }
                        case 171:
                        {

                             // Leaving 171 also asks the state machine to abort, after the
                             // transition to 72 is requested.
                             EditorApp.changeState((short)72,(short)171);
                             EditorApp.stateMachine.requestAbort();
                            break;
                        }
                        case 349:
                        {
                            EditorApp.changeState((short)38,(short)349);
                            break;
                        }
                        case 353:
                        {
                            EditorApp.changeState((short)38,(short)353);
                            break;
                        }
                        case 355:
                        {
                            EditorApp.changeState((short)38,(short)355);
                            break;
                        }
                        case 357:
                        {
                            EditorApp.changeState((short)38,(short)357);
                            break;
                        }
                        case 359:
                        {
                            EditorApp.changeState((short)38,(short)359);
                            break;
                        }
                        case 398:
                        {
                            EditorApp.changeState((short)38,(short)398);
                            break;
                        }
                        case 450:
                        {
                            EditorApp.changeState((short)38,(short)450);
                            break;
                        }
                        case 452:
                        {
                            EditorApp.changeState((short)38,(short)452);
                            break;
                        }
                        case 626:
                        {
                            EditorApp.changeState((short)38,(short)626);
                            break;
                        }
                        case 632:
                        {
                            EditorApp.changeState((short)158,(short)632);
                            break;
                        }
                        case 633:
                        {
                            EditorApp.changeState((short)38,(short)633);
                            break;
                        }
                        case 640:
                        {
                            EditorApp.changeState((short)38,(short)640);
                            break;
                        }
                        case 641:
                        {
                            EditorApp.changeState((short)38,(short)641);
                            break;
                        }
                        case 692:
                        {
                            EditorApp.changeState((short)38,(short)692);
                            break;
                        }
                        case 694:
                        {
                            EditorApp.changeState((short)38,(short)694);
                            break;
                        }
                        case 696:
                        {
                            EditorApp.changeState((short)38,(short)696);
                            break;
                        }
                        case 709:
                        {
                            EditorApp.changeState((short)712,(short)709);
                            break;
                        }
                        case 716:
                        {
                            EditorApp.changeState((short)38,(short)716);
                            break;
                        }
                    }
                }
                } else if (c== this.addPointCommand ){
                    // Add point always moves from 709 to 710, whatever the current state is.
                    EditorApp.changeState((short)710,(short)709);
                    if (!app.isStarted()){
                      app.setStarted(true);
                    }
                } else if (c== morphNowCommand ){
                    // Morph now resets the morph level to 50 before entering state 718.
                    app.morphLevel = 50;
                    EditorApp.changeState((short)718,EditorApp.currentState);
                    if (!app.isStarted()){
                      app.setStarted(true);
                    }
                } else if (c== changeCommand ){
                    // Screen-level change always requests 280 with 16 as the source state.
                    EditorApp.changeState((short)280,(short)16);
                } else if (c== helpCommand ){
                    // Help only sets a flag; showScreen clears it after showing the help text.
                    app.optionsRequested = true;
                } else if (c == this.cancelCommand ) {
                    // Cancel is handled for states 10, 188, 60 and 15 only; other states ignore
                    // it.
                    switch(EditorApp.currentState){
                        case 10:
                        {
                            EditorApp.changeState((short)158,(short)10);
                            break;
                        }
                        case 188:{
                            EditorApp.changeState((short)7,(short)188);
                            if (!app.isStarted()){
                              app.setStarted(true);
                            }
                            break;
                        }
                        case 60:{ EditorApp.changeState((short)38,(short)60); break; }
                        case 15:
                        {
                            // Cancel on the resize form (state 15) goes to 681 in bluebox mode and
                            // 130 otherwise, and removes the resize listener.
                            if (app.blueboxMode){
                                EditorApp.changeState((short)681,(short)15);
                            } else {
                               EditorApp.changeState((short)130,(short)15);
                            }
                            this.setItemStateListener(null);
                            // Reads currentState after the changeState call, so started is set
                            // only when the state is then 681.
                            if (EditorApp.currentState == 681){
                                if (!app.isStarted()){
                                  app.setStarted(true);
                                }
                            }
                            break;
                        }
                    }
                }
          } catch (Exception e) {EditorApp.changeState((short)158,EditorApp.currentState);}
    }


    /**
     *  Item Command Action Method
     */

    public void commandAction(Command c, Item item) {
        // Item commands come from the resize, file name and preference layouts. Any exception
        // sends the app to state 158.
        try{
            if (c == applyItemCommand){
                // Apply first tries 445 from 15. If changeState returns false it requests 241 from
                // 10 instead, and the listener is kept.
                if (EditorApp.changeState((short)445,(short)15)){
                 this.setItemStateListener(null);
                } else{
                    EditorApp.changeState((short)241,(short)10);
                }
            } else if (c == editItemCommand) {
                // Edit on any item requests 291 from 60.
                EditorApp.changeState((short)291,(short)60);
            } else if (c == changeCommand){
                // Change on a two-entry popup swaps the selection between index 0 and 1 by testing
                // flag 0.
                if (item == smoothingChoice){
                    boolean selected[] = new boolean[2];
                    smoothingChoice.getSelectedFlags(selected);
                    if(selected[0]){
                        smoothingChoice.setSelectedIndex(1,true);
                    } else {
                      smoothingChoice.setSelectedIndex(0,true);
                    }
                } else if (item == confirmationsChoice){
                    boolean selected[] = new boolean[2];
                    confirmationsChoice.getSelectedFlags(selected);
                    if(selected[0]){
                        confirmationsChoice.setSelectedIndex(1,true);
                    } else {
                      confirmationsChoice.setSelectedIndex(0,true);
                    }
                } else if (item == qualityChoice){
                      boolean selected[] = new boolean[2];
                      qualityChoice.getSelectedFlags(selected);
                      if(selected[0]){
                          qualityChoice.setSelectedIndex(1,true);
                      } else {
                        qualityChoice.setSelectedIndex(0,true);
                      }
                } else if (item == orientationChoice){
                      boolean selected[] = new boolean[2];
                      orientationChoice.getSelectedFlags(selected);
                      if(selected[0]){
                          orientationChoice.setSelectedIndex(1,true);
                      } else {
                        orientationChoice.setSelectedIndex(0,true);
                      }
                } else if (item == viewModeChoice){
                      boolean selected[] = new boolean[2];
                      viewModeChoice.getSelectedFlags(selected);
                      if(selected[0]){
                          viewModeChoice.setSelectedIndex(1,true);
                      } else {
                        viewModeChoice.setSelectedIndex(0,true);
                      }
                } else if (item == resolutionChoice){
                        // Resolution cycles forward and wraps: with six entries, index 5 becomes
                        // 0.
                        int currentIndex = resolutionChoice.getSelectedIndex();
                        resolutionChoice.setSelectedIndex((currentIndex+1)%
                                                          resolutionChoice.size(), true);
                } else if (item == imageFormatChoice){
                      // Image format swaps between jpg at index 0 and png at index 1.
                      if(imageFormatChoice.getSelectedIndex() == 0){
                          imageFormatChoice.setSelectedIndex(1,true);
                      } else {
                        imageFormatChoice.setSelectedIndex(0,true);
                      }
                } else if (item == pathItem){
                      // Change on the path item leaves the form through state 761 instead of
                      // editing the text.
                      EditorApp.changeState((short)761,(short)60);
                }

            } else if (c == toggleItemCommand) {
                // One flag, matching the single entry in each toggle group.
                boolean selected[] = new boolean[1];
                 if(item == primaryToggle) {
                    primaryToggle.getSelectedFlags(selected);
                    if(selected[0]){
                        primaryToggle.setSelectedIndex(0, false);
                    } else {
                      primaryToggle.setSelectedIndex(0,true);
                    }
                    // Programmatic setSelectedIndex does not notify the item state listener, so
                    // the mirrored boolean is flipped here directly.
                    setPrimaryOn(!(this.primaryOn) );
                } else if(item == secondaryToggle) {
                     secondaryToggle.getSelectedFlags(selected);
                    if(selected[0]){
                        secondaryToggle.setSelectedIndex(0, false);
                    } else {
                      secondaryToggle.setSelectedIndex(0,true);
                    }
                    setSecondaryOn(!(this.secondaryOn) );
                } else if(item == tertiaryToggle) {
                     tertiaryToggle.getSelectedFlags(selected);
                    if(selected[0]){
                        tertiaryToggle.setSelectedIndex(0, false);
                    } else {
                      tertiaryToggle.setSelectedIndex(0,true);
                    }
                    setTertiaryOn(!(this.tertiaryOn)  );
                 }
                  System.gc();
            } else if (c == this.helpCommand){
                // Item-level help sets the same flag as the screen-level help command.
                app.optionsRequested = true;
            }
          } catch (Exception e) {EditorApp.changeState((short)158,EditorApp.currentState);}
    }

    /**
     * Update the back command
     */
    public void updateBackCommand(){
        
        // Back is added only for 644 and 698, the two previous states the Back handler resolves
        // for state 645.
        switch (EditorApp.currentState){
            case 644:
            case 698:  {this.addCommand(this.backCommand);break;}
        }
    }

    /**
     * Shows the help text for stateID, remembers where OK and Back should return, and moves to
     * state 789. Unlisted states still switch to 789 without new text in the progress form.
     */
    void showScreen(short stateID){
        // Get back the stateID if it is 645:
        if (stateID == 645){
            // Help asked from the confirmation message shows the text for the screen before it,
            // while returnState 645 brings the user back to the message.
            stateID = EditorApp.previousState;
            app.returnState = 645;
        } else {
         app.returnState = stateID;
        }
      // Default return display is the current screen; several cases below replace it with this
      // form, a menu or the collage list.
      app.previousDisplay = app.getCurrentScreen();
      switch(stateID)
      {                     
          case 2:
          {
              // Outside bluebox and morph modes text 155 is shown unless useAltMessage is set;
              // either special mode always shows text 261.
              if (!app.blueboxMode && !app.morphMode){
                  if (app.useAltMessage){
                      showTextView(TextLoader.getText(261));
                  } else {
                      showTextView(TextLoader.getText(155));
                  }
              } else {
                  showTextView(TextLoader.getText(261));
              }
              break;
          }
          case 7:
          {
              showTextView(TextLoader.getText(164));
              break;
          }
          case 9:
          {
              showTextView(TextLoader.getText(163));
              // Cases that set previousDisplay to this return to this form when help is closed.
              app.previousDisplay = this;
              break;
          }

          case 624:
          {
              showTextView(TextLoader.getText(156));
              app.previousDisplay = app.mainMenu;
              break;
          }
          case 626:
          {
              showTextView(TextLoader.getText(157));
              app.previousDisplay = app.secondMenu;
              break;
          }
          // Four states share one help text and return to this form.
          case 14:
          case 10:
          case 11:
          case 12:
          {
              showTextView(TextLoader.getText(200));
              app.previousDisplay = this;
              break;
          }
          case 5:
          {
              showTextView(TextLoader.getText(159));
              break;
          }
          case 6:
          {
              showTextView(TextLoader.getText(160));
              app.previousDisplay = app.mainMenu;
              break;
          }
          case 8:
          {
              showTextView(TextLoader.getText(162));
              app.previousDisplay = app.mainMenu;
              break;
          }
          case 18:
          {
              showTextView(TextLoader.getText(154));
              app.previousDisplay = app.mainMenu;
              break;
          }
          case 27:
          {
              showTextView(TextLoader.getText(165));
              break;
          }
          case 31:
          {
              showTextView(TextLoader.getText(177));
              break;
          }
          case 33:
          {
              showTextView(TextLoader.getText(158));
              break;
          }
          case 37:
          {
             showTextView(TextLoader.getText(261));
             break;
          }
          case 40:
          {
              showTextView(TextLoader.getText(209));
              break;
          }
          case 41:
          {
              showTextView(TextLoader.getText(210));
              break;
          }

          case 42:
          {
              showTextView(TextLoader.getText(217));
              break;
          }

          case 644:
          {
              showTextView(TextLoader.getText(167));
              app.previousDisplay = this;
              break;
          }
          case 647:
          {
              showTextView(TextLoader.getText(168));
              app.previousDisplay = app.mainMenu;
              break;
          }
          case 651:
          case 653:
          {
              showTextView(TextLoader.getText(169));
              break;
          }
          case 657:
          {
              showTextView(TextLoader.getText(170));
              app.previousDisplay = this;
              break;
          }
          case 659:
          {
              showTextView(TextLoader.getText(170));
              app.previousDisplay = app.mainMenu;
              break;
          }

          case 681:
          {
              showTextView(TextLoader.getText(172));
              break;
          }

          case 682:
          {
              showTextView(TextLoader.getText(171));
              app.previousDisplay = this;
              break;
          }

          case 696:
          {
              showTextView(TextLoader.getText(158));
              app.previousDisplay = app.mainMenu;
              break;
          }
          case 698:
          {
              showTextView(TextLoader.getText(173));
              app.previousDisplay = this;
              break;
          }

          case 702:
          {
              showTextView(TextLoader.getText(173));
              app.previousDisplay = this;
              break;
          }
          case 705:
          {
              showTextView(TextLoader.getText(175));
              app.previousDisplay = this;
              break;
          }
          case 707:
          {
              showTextView(TextLoader.getText(175));
              break;
          }
          case 716:
          {
              showTextView(TextLoader.getText(177));
              app.previousDisplay = app.mainMenu;
              break;
          }
          case 734:
          {
              showTextView(TextLoader.getText(206));
              break;
          }
          case 735:
          {
              showTextView(TextLoader.getText(161));
              break;
          }
          case 743:
          case 744:
          case 745:
          {
              showTextView(TextLoader.getText(216));
              app.previousDisplay = app.secondMenu;
              break;
          }
          case 854:
          {
              showTextView(TextLoader.getText(241));
              // Collage states return to the collage list instead of the current screen.
              app.previousDisplay = app.collageScreen.list;
              break;
          }
          // Same as the default above, read again after showTextView has made the progress form
          // current.
          case 857:
          {
              showTextView(TextLoader.getText(242));
              app.previousDisplay = app.getCurrentScreen();
              break;
          }
          case 885:{
              showTextView(TextLoader.getText(263));
              app.previousDisplay = app.collageScreen.list;
              break;
          }
          case 901:
          {
              showTextView(TextLoader.getText(262));
              app.previousDisplay = app.mainMenu;
              break;
          }
      }  
      // Clears the flag set by the help commands now that the help text is prepared.
      app.optionsRequested = false;
      // Now switch to dialog screen
      if (stateID != EditorApp.previousState){
        // Normally the help view is entered with stateID as the source; when stateID equals
        // previousState, which the 645 branch guarantees, 645 is passed so the message is the
        // source.
        EditorApp.changeState((short)789,stateID);        
      } else {
          EditorApp.changeState((short)789,(short)645);     
      }
    }

    /**
     * Write the settings record, creating it if it does not exist yet:
     */
     void saveSettingsRecord() throws Exception{
        // Writes six settings bytes into the store, creating it if absent. Errors are rethrown
        // after the store is closed.
        try
        {
          // Open the settings record store
          recordStore = RecordStore.openRecordStore("PEsettings", true);
          //Prepare the settings
          if (app.isAutoRefresh()){settingsBuffer[0] = 1;
          } else {settingsBuffer[0] = 0;}
          // Byte layout: 0 auto refresh (1 on, 0 off), 1 quality, 2 orientation, 3 resolution, 4
          // confirmations (1 on), 5 view mode. Bytes 6 and 7 of the buffer are not written.
          settingsBuffer[1] = app.getQualityIndex();
          settingsBuffer[2] = app.getOrientationIndex();
          settingsBuffer[3] = app.getResolutionIndex();
          if (app.confirmationsOn){settingsBuffer[4] = 1;
          } else {settingsBuffer[4] = 0;}
          //Level settings
           settingsBuffer[5] = app.getViewModeIndex();
          // Save the options to the first record if any:
          if (recordStore.getNumRecords() <= 0){ // We don't have a record yet
            // An empty store gets its first record; record IDs start at 1, so later saves
            // overwrite record 1 below.
            recordStore.addRecord(settingsBuffer, 0, 6);
          } else {
             // Assumes the settings live in record 1, the first record addRecord creates in an
             // empty store.
             recordStore.setRecord(1, settingsBuffer, 0, 6);
          } 
       } catch (Exception e) {throw e;}
      finally {
       // Close errors are swallowed so that they do not replace the exception from the save.
       try {
            recordStore.closeRecordStore();
          } catch (Exception e1){}
      }
    }

    /** Load stored options:*/
     public void loadSettings(){

          // Reads record 1 into the shared buffer and applies it. If the store is empty it sets
          // its own defaults, and any error falls back to resetSettings.
          try{  
            // Open the options record store
            recordStore = RecordStore.openRecordStore("PEsettings", true);
            if (recordStore.getNumRecords() > 0){
                // Load the settings object if it exists:
                recordStore.getRecord( 1, settingsBuffer, 0);
                // Byte 0 equal to 0 disables auto refresh; any other value enables it, and byte 4
                // follows the same rule for confirmations.
                if (settingsBuffer[0] == 0){
                  app.disableAutoRefresh();
                } else {
                  app.enableAutoRefresh();
                }
                 // Stored bytes are passed through unchecked; showPreferences later depends on
                 // them being valid indices.
                 app.setQualityIndex(settingsBuffer[1]);
                 app.setOrientationIndex(settingsBuffer[2]);
                 app.setResolutionIndex(settingsBuffer[3]);
                if (settingsBuffer[4] == 0){
                  app.confirmationsOn = false;
                } else {
                  app.confirmationsOn = true;
                }
                app.setViewModeIndex(settingsBuffer[5]);
                
            } else { // settings record not found: use defaults
               // No record yet: resolution 1, view 0 and quality 1; orientation, auto refresh and
               // confirmations keep their current values.
               app.setResolutionIndex((byte)1);
               app.setViewModeIndex((byte)0);
               app.setQualityIndex((byte)1);
            }
           } catch (Exception e) {resetSettings();}
           finally{
             // Close errors are only printed, so a load never fails because the store could not be
             // closed.
             try {
                 recordStore.closeRecordStore();
             } catch (Exception e1) {e1.printStackTrace();}
      }
    }

    // Reset options
    private void resetSettings(){
      // Error defaults differ from the empty-store defaults: quality 0, orientation 0, resolution
      // 3, view 0 and auto refresh on. Exceptions are ignored.
      try{
        app.setQualityIndex((byte)0);
        app.setOrientationIndex((byte)0);
        app.setResolutionIndex((byte)3);
        app.setViewModeIndex((byte)0);  
        app.enableAutoRefresh();
      } catch ( Exception e){}
    }

    /**
     * Uses the app argument, not the field. Width -1 means the height was edited and any other
     * width means the width was. With primary on, the edited side is capped at maxWidth or
     * maxHeight and the other side follows aspectRatio; for example width 200 with ratio 4/3 gives
     * height 150.
     */
    void clampSize(EditorApp app, int width, int height){
        // Clamp the bounds of width and height of the image
        if (getPrimaryOn()){
            // Only width is tested for -1, so when both are given, width wins and height is
            // ignored.
            if (width != -1){
             if (width >= app.maxWidth ){app.aspectWidth = app.maxWidth; app.aspectHeight = app.aspectWidth/app.aspectRatio;
             } else {app.aspectWidth = width; app.aspectHeight = app.aspectWidth/app.aspectRatio;}
            } else {
             if (height >= app.maxHeight ){app.aspectHeight = app.maxHeight; app.aspectWidth = app.aspectHeight*app.aspectRatio;
             }else {app.aspectHeight = height; app.aspectWidth = app.aspectHeight*app.aspectRatio;}
            }
        } else {
             //Set free size in values
            if (width != -1){app.aspectWidth = width;} else {app.aspectHeight = height;}
            // In free mode the limits are fixed at 320 by 240, not maxWidth and maxHeight, and the
            // untouched side keeps its old value.
            if (app.aspectWidth >= 320){app.aspectWidth = 320;}
            if (app.aspectHeight >= 240){app.aspectHeight = 240;}
        }
    }

    /**
     * Fills the path and name fields from an open file connection.
     */
    public void setFileNameFrom(FileConnection fc){
        String fullPath, fileName;
        // FileConnection paths begin with '/', so the first character is dropped for display.
        fullPath = fc.getPath();
        // Set the string item with the directory:
        pathItem.setText(fullPath.substring(1,fullPath.length()));
        fullPath = fc.getName();
        // Set the fileField: cut the extension:
        fileName = fullPath.substring(fullPath.lastIndexOf('/')+1);
        // Removes only the last extension: "photo.2.jpg" becomes "photo.2", and a name without a
        // dot is kept whole.
        if (fileName.indexOf(".") != -1){
          String shorterFileName = fileName.substring(0,fileName.lastIndexOf("."));
          fileNameField.setString(shorterFileName);
        } else {
          fileNameField.setString(fileName);
        }
    }
}
