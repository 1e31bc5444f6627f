/*
 * An SMS composer: the user types text, can append an emoticon picked from groups loaded from a
 * resource file, then enters a number or picks one from a contact book held in a record store, and
 * the message is sent on a worker thread. The byte field state chooses what each worker does in
 * run(). commandAction sets state before calling startWorker(), and the polling loops in
 * watchGroups and filterContacts stop once state is changed away from their value. The constructor
 * starts the splash worker first and sets splashDone last, so the splash hands over to the
 * registration screen only after every screen is built. Contacts live in three parallel arrays
 * kept sorted by lowercase name.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppMidlet
  extends MIDlet
  implements Runnable, CommandListener
{
  /**
   * run() reads this to pick a job, and the polling loops keep going only while it equals their
   * constant; 0 means no job.
   */
  public byte state;   // trang thai chuong trinh
  
  public static String messagesLabel;  // tieu de cho composeBox
  public static String phoneNumberLabel;  // tieu de cho phoneBox va cac o so dien thoai
  public static String selectPrompt;   // tieu de cho composeForm va emoticonChoice
  public static String groupLabel;     // tieu de cho groupChoice
  public static String nameLabel;   
  public static String composeLabel;    
  public static String sendLabel;      
  public static String exitLabel;     
  public static String backLabel;    
  public static String selectLabel;  
  public static String waitMessage;
  public static String sendingMessage;
  public static String sentMessage;
  public static String sendFailedMessage;
  public static String emptyContentMessage;
  public static String emptyPhoneMessage;
  public static String contactsLabel;
  public static String addLabel;
  public static String editLabel;
  public static String deleteLabel;
  public static String saveLabel;
  public static String listLabel;
  
  /**
   * Runs at class load, before the constructor, because buildScreens builds commands and screens
   * from these labels.
   */
  static 
  {
        
        // Chuoi nhan lenh
        composeLabel = "Soan tin nhan";
        sendLabel = "Gui tin";
        exitLabel = "Thoat";
        selectLabel = "Chon";
        backLabel = "Tro ve";
        groupLabel = "Nhom";
        selectPrompt = "Xin chon";
        
        messagesLabel="Tin nhan";
        phoneNumberLabel="So dien thoai";
        nameLabel = "Ten";
        
        //Message
        waitMessage = "Xin cho...";
        sendingMessage = "Dang gui tin nhan";
        sentMessage = "Da gui tin nhan";        
        sendFailedMessage = "Khong gui duoc tin nhan";
        emptyContentMessage = "Chua nhap noi dung";
        emptyPhoneMessage = "Chua nhap so dien thoai";
        
        contactsLabel = "Danh ba";
        addLabel = "Them";
        editLabel = "Sua";
        deleteLabel = "Xoa";
        saveLabel = "Luu";
        listLabel = "Danh sach";

  }
  
  /**
   * Values run() switches on; any other value, such as 0, makes a worker return at once.
   */
  public static final byte STATE_SPLASH   = 4;
  public static final byte STATE_COMPOSE = 2;
  public static final byte STATE_SEND = 1;
  public static final byte STATE_FILTER = 3;  
  
  public Display display;
  private Command sendCommand;
  private Command composeCommand;
  private Command exitCommand;
  private Command backCommand;
  private Command selectCommand;
  private Command addContactCommand;
  private Command editContactCommand;
  private Command deleteContactCommand;
  private Command saveContactCommand;
  private Command contactsCommand;
  private String[] emoticonTexts; // Noi dung icon
  private String[] emoticonNames; //tieu de icon
  private String[] groupNames; // tieu de nhom icon  
  /**
   * Has groupCount+1 entries; the last holds the total, so group k spans groupStart[k] up to
   * groupStart[k+1]-1.
   */
  private int[] groupStart; // chi so icon dau tien cua nhom  
  private int groupCount; // so luong nhom icon
  /**
   * Starts at 0, matching the group 0 emoticons appended in the constructor, so watchGroups does
   * not rebuild the list until the user changes the group.
   */
  private int lastGroupIndex; // nhom dang chon lan truoc
  private int lastEmoticonIndex; // icon dang chon lan truoc
  
  
  public Form composeForm; // khung ve group va emotion
  public Form sendingForm; // khung xin cho
  public Form contactsForm; // khung danh ba
  public Form editForm;
  
  public TextBox composeBox; // khung soan tin
  public TextBox phoneBox; // khung sdt
  public TextField searchField; // noi dung tim kiem
  public TextField editNameField; // ten lien he
  public TextField editPhoneField; // so dien thoai lien he
  public ChoiceGroup groupChoice; // danh sach nhom icon
  public ChoiceGroup emoticonChoice; // danh sach icon
  public ChoiceGroup contactChoice; // danh sach ten
  public StringItem emoticonPreview; // cho minh hoa
  public StringItem sendingText; // noi dung thong bao
  public Alert alert;
  
  /**
   * Capacity of the three contact arrays allocated in loadPhoneBook.
   */
  private int maxContacts=100;  
  private String[] contactNames; // ten
  /**
   * Kept in the same order as contactNames; used for the sort in addContact and the
   * case-insensitive search.
   */
  private String[] contactNamesLower; // ten in thuong doi chieu
  private String[] contactPhones; // so
  private int contactCount; // so luong lien he
  /**
   * -1 makes a save on the edit form add a new contact; otherwise the saved entry replaces the
   * contact at this index.
   */
  private int editIndex; // luu chi so
  
  /**
   * null forces filterContacts to rebuild the list on its next pass, even if the search text has
   * not changed.
   */
  private String lastFilter; // bo loc lan truoc
    
  public AppMidlet()
  {
        display = Display.getDisplay(this);        
        // hien man hinh chao
        state=STATE_SPLASH;
        // The splash worker runs at the same time as the rest of this constructor and waits for
        // splashDone.
        startWorker();
                
        buildScreens();
        
        loadEmoticons();
        loadPhoneBook();
        int i=0;       
        
        for (i=0;i<groupCount;i++)
           groupChoice.append(groupNames[i], null);

       // Fills the emoticon list with group 0's range, which is what watchGroups assumes is shown
       // while lastGroupIndex is 0.
       for (i=groupStart[0];i<groupStart[1];i++)
           emoticonChoice.append(emoticonNames[i], null);

       emoticonPreview.setText(emoticonTexts[0]);        
        
       // Set last, so the splash worker can leave its wait loop only once every screen and list is
       // ready.
       splashDone=true;

         
        
  }
  
  /**
   * Each contact takes 50 bytes: a 30-byte name and then a 20-byte number, space-padded and
   * trimmed on read. For example, a 150-byte record gives 3 contacts, and the third has its name
   * at offset 100 and its number at 130. With no record the book stays empty. Lowercase names are
   * rebuilt here, not stored.
   */
  private void loadPhoneBook()
  {
      contactNames=new String[maxContacts];
      contactPhones=new String[maxContacts];
      contactNamesLower=new String[maxContacts];
      contactCount=0;

      byte[] data=StorageUtil.readRecord("esms.pbk");
      if (data==null) return;

      contactCount=data.length/(30+20);
      int i=0;
      for (i=0;i<contactCount;i++)
      {
          contactNames[i]=StorageUtil.readPadded(i*(30+20),30,data);
          contactNamesLower[i]= contactNames[i].toLowerCase();
          contactPhones[i]=StorageUtil.readPadded(i*(30+20)+30,20,data);
      }
  }

  private void savePhoneBook()
  {
      int i=0;
      // Uses the same 50-byte layout that loadPhoneBook reads, and replaces the whole record on
      // each save.
      byte[] data=new byte[contactCount*(30+20)];
      for (i=0;i<contactCount;i++)
      {
          StorageUtil.writePadded(contactNames[i],30,i*(30+20),data);
          StorageUtil.writePadded(contactPhones[i],20,i*(30+20)+30,data);
      }
      StorageUtil.writeRecord(data,"esms.pbk");
  }

  private void buildScreens()
  {
      
      // Commands are shared across screens; commandAction tells them apart by object identity
      // together with the displayable they came from.
      sendCommand=new Command(sendLabel, Command.BACK, 1);
      composeCommand=new Command(composeLabel, Command.BACK, 1);
      exitCommand= new Command(exitLabel, Command.SCREEN, 1);
      backCommand= new Command(backLabel, Command.SCREEN, 1);
      selectCommand=new Command(selectLabel,Command.BACK, 1);

      addContactCommand= new Command(addLabel, Command.SCREEN, 1);
      editContactCommand= new Command(editLabel, Command.SCREEN, 1);
      deleteContactCommand= new Command(deleteLabel, Command.SCREEN, 1);
      saveContactCommand= new Command(saveLabel, Command.OK, 1);

      contactsCommand=new Command(contactsLabel, Command.SCREEN, 1);
      
      groupChoice=new ChoiceGroup(groupLabel,ChoiceGroup.POPUP);
      emoticonChoice=new ChoiceGroup(selectPrompt,ChoiceGroup.POPUP);

      emoticonPreview= new StringItem(null,null);
      sendingText=new StringItem(null,null);

      alert=new Alert(null);
      alert.setTimeout(2000);

      // Message text is capped at 160 characters.
      composeBox=new TextBox(messagesLabel,null,160,TextField.ANY);
      composeBox.addCommand(sendCommand);
      composeBox.addCommand(contactsCommand);
      composeBox.addCommand(composeCommand);
      composeBox.addCommand(exitCommand);
      composeBox.setCommandListener(this);

      phoneBox= new TextBox(phoneNumberLabel,null,20,TextField.PHONENUMBER);
      phoneBox.addCommand(sendCommand);
      phoneBox.addCommand(backCommand);
      phoneBox.setCommandListener(this);

      composeForm=new Form(selectPrompt, new Item[] {groupChoice,emoticonChoice,emoticonPreview});
      composeForm.addCommand(backCommand);
      composeForm.addCommand(selectCommand);
      composeForm.setCommandListener(this);

      sendingForm=new Form(waitMessage,new Item[] {sendingText});

      // Not read by a listener; the filterContacts worker polls its text.
      searchField= new TextField(nameLabel, null, 30, TextField.ANY);
      contactChoice=new ChoiceGroup(listLabel,ChoiceGroup.EXCLUSIVE);

      contactsForm=new Form(contactsLabel, new Item[] {searchField,contactChoice});
      contactsForm.addCommand(backCommand);
      contactsForm.addCommand(selectCommand);
      contactsForm.addCommand(addContactCommand);
      contactsForm.addCommand(editContactCommand);
      contactsForm.addCommand(deleteContactCommand);
      contactsForm.setCommandListener(this);

      editNameField = new TextField(nameLabel, null, 30, TextField.ANY);
      editPhoneField = new TextField(phoneNumberLabel, null, 20, TextField.PHONENUMBER);

      editForm=new Form(contactsLabel, new Item[] {editNameField,editPhoneField});
      editForm.addCommand(saveContactCommand);
      editForm.addCommand(backCommand);
      editForm.setCommandListener(this);

  }

  public final void showStatus(String status)
  {
    sendingText.setText(status);
    display.setCurrent(sendingForm);
  }

  public final void showError(String error)
  {
    alert.setString(error);
    // The alert returns to whatever screen was showing, so an empty-field error leaves the user
    // where they were.
    display.setCurrent(alert,display.getCurrent());
  }

  public final void showAlert(String message,Displayable nextScreen)
  {
    alert.setString(message);
    // Unlike showError, the caller picks the screen that follows the alert.
    display.setCurrent(alert,nextScreen);
  }

  /**
   * Parses the resource into groups split on the [group] marker: the first line of a group is its
   * name, and the rest is split on [emo]. In each emoticon, the first line is its name and the
   * remainder is its text. Example: "[group]Faces\n[emo]Smile\n:)\n" gives group "Faces" and
   * emoticon "Smile" with text ":)\n".
   */
  public final void loadEmoticons()
  {
      String rawData=StorageUtil.readResource("/data.txt");

      String[] groups=StorageUtil.split(rawData,"[group]");
      // The marker count sizes the emoticon arrays before parsing; it skips a marker at index 0,
      // which the data never has because it begins with a group marker.
      int emoticonCount=StorageUtil.countOccurrences(rawData,"[emo]");

      emoticonTexts=new String[emoticonCount];
      emoticonNames=new String[emoticonCount];

      int i=0,j=0;
      int emoIndex=0;


      groupCount=groups.length;
      groupNames=new String[groupCount];
      groupStart=new int[groupCount+1];

      for (i=0;i<groups.length;i++)
      {
         // A group needs a newline after its name; the part after that newline holds its
         // emoticons.
         int p=groups[i].indexOf('\n');
         groupNames[i]=groups[i].substring(0,p).trim();
         String[] emos= StorageUtil.split(groups[i].substring(p+1),"[emo]");
         groupStart[i]=emoIndex;

         for (j=0;j<emos.length;j++)
         {
             p=emos[j].indexOf('\n');
             emoticonNames[emoIndex]= emos[j].substring(0,p).trim();
             emoticonTexts[emoIndex]= emos[j].substring(p+1);
             emoIndex++;
         }
      }
      // After the loop, i equals groupCount, so the extra slot gets the total emoticon count.
      groupStart[i]=emoIndex;
   }

  /**
   * Dispatches first on the screen the command came from, then on the command.
   */
  public void commandAction(Command command, Displayable displayable)
  {
      if (displayable==composeBox)
      {
        if (command==composeCommand)
        {
            display.setCurrent(composeForm);
            state=STATE_COMPOSE;
            // Starts the watchGroups worker, which keeps the emoticon list and preview in step
            // with the selections.
            startWorker();
        }
        else
        if (command==sendCommand)
        {
            // An empty message never reaches the number screen.
            if (composeBox.getString().length() > 0)
                display.setCurrent(phoneBox);
            else
                showError(emptyContentMessage);
        }
        else
        if (command==contactsCommand)
        {
            display.setCurrent(contactsForm);
            state=STATE_FILTER;
            startWorker();
        }
        else
        if (command==exitCommand)
              notifyDestroyed();
        
      }
      else
      if (displayable==composeForm)
      {
          if  (command==backCommand)
          {
              display.setCurrent(composeBox);
              // Setting state to 0 ends the watchGroups loop.
              state=0;
          }
          else
          if (command==selectCommand)
          {
              // The emoticon goes on a new line after the trimmed text. For example, "Hi " plus
              // ":)" gives "Hi\n:)", and empty text gives just ":)".
              String content=composeBox.getString().trim();
              String message;
              if (content.length()==0) message=emoticonPreview.getText();
              else message= content+'\n' + emoticonPreview.getText();
              composeBox.setString(message);
              display.setCurrent(composeBox);
              state=0;
          }
      }
      else
      if (displayable==phoneBox)
      {
          if (command==backCommand)
              display.setCurrent(composeBox);
          else
          if (command==sendCommand)
          {
              if (phoneBox.getString().length() > 0)
              {
                  // The wait screen is shown before the worker starts, so it stays visible while
                  // the send blocks.
                  showStatus(sendingMessage);
                  state=STATE_SEND;
                  startWorker();
              }
                
              else
                  showError(emptyPhoneMessage);
          }
      }
      else
      if (displayable==contactsForm)
      {
          if (command==backCommand)
          {
              display.setCurrent(composeBox);
              state=0;
          }
          else if (command==selectCommand)
          {
              // The selected name is matched with == against contactNames, so a match needs the
              // very string object that filterContacts appended.
              int index=contactChoice.getSelectedIndex();
              if (index>-1)
              {
                  String name=contactChoice.getString(index);
                  int i=0;
                  editIndex=-1;
                  for (i=0;i<contactCount;i++)
                  {
                      if (contactNames[i]==name)
                      {                        
                          phoneBox.setString(contactPhones[i]);
                          display.setCurrent(phoneBox);
                          state=0;
                          return;
                      }
                  }
              }            
          }
          else if (command==addContactCommand)
          {
            editNameField.setString("");
            // The number field is prefilled with a prefix value for the user to complete.
            editPhoneField.setString("09");
            display.setCurrent(editForm);
            state=0;
            // Marks the coming save as an add rather than a replacement.
            editIndex=-1;
          }
          else if (command==editContactCommand)
          {
              int index=contactChoice.getSelectedIndex();
              if (index>-1)
              {
                  String name=contactChoice.getString(index);
                  int i=0;
                  editIndex=-1;
                  for (i=0;i<contactCount;i++)
                  {
                      if (contactNames[i]==name)
                      {
                          editIndex=i;
                          break;
                      }
                  }
                  if (editIndex>-1)
                  {
                    editNameField.setString(contactNames[editIndex]);
                    editPhoneField.setString(contactPhones[editIndex]);
                    display.setCurrent(editForm);
                    state=0;
                  }
              }
          }
          else if (command==deleteContactCommand)
          {
              int index=contactChoice.getSelectedIndex();
              if (index>-1)
              {
                  String name=contactChoice.getString(index);
                  int i=0;
                  for (i=0;i<contactCount;i++)
                  {
                      if (contactNames[i]==name)
                      {
                          removeContact(i);
                          savePhoneBook();
                          break;
                      }
                  }
                  // Removes the entry at its displayed position; lastFilter is left unchanged, so
                  // the filter worker does not redraw the list.
                  contactChoice.delete(index);
              }
          }
      }
      else
      if (displayable==editForm)
      {
          if  (command==backCommand)
          {
              display.setCurrent(contactsForm);
              // Leaving the contacts screen set state to 0, so the filter worker has to be started
              // again here.
              state=STATE_FILTER;
              startWorker();
          }
          else
          if (command==saveContactCommand)
          {
              String name=editNameField.getString();
              String number=editPhoneField.getString();
              if (name.length()>0 && number.length()>0)
              {
                  if (editIndex==-1)
                  {
                      addContact(name,number);                     
                  }
                  else
                  {
                      // An edit is a remove followed by an add, so a renamed contact moves to its
                      // new sorted position.
                      removeContact(editIndex);
                      addContact(name,number);
                  }
                  savePhoneBook();
                  // Clearing lastFilter and the search text makes the restarted worker redraw the
                  // whole list.
                  lastFilter=null;
                  display.setCurrent(contactsForm);
                  searchField.setString("");
                  state=STATE_FILTER;
                  startWorker();
              }
          }
      }
  }

  /**
   * Walks back from the end past every lowercase name greater than the new one, then inserts just
   * after the stop point, so equal names keep their insertion order. Example: with
   * ["an","binh","duc"] and the new name "chi", the index goes 2 to 1, stops at "binh", and
   * becomes 2, giving ["an","binh","chi","duc"].
   */
  private void addContact(String name,String number)
  {
      String lowerName=name.toLowerCase();
      int index=contactCount-1;
      while (index>=0 && contactNamesLower[index].compareTo(lowerName)>0)
          index--;
      index++;
      StorageUtil.insertAt(lowerName,contactNamesLower,index,contactCount);
      StorageUtil.insertAt(name,contactNames,index,contactCount);
      StorageUtil.insertAt(number,contactPhones,index,contactCount);
      contactCount++;
  }

  /**
   * Each array shifts the entries after index left by one, and then the count drops.
   */
  private void removeContact(int index)
  {
      StorageUtil.removeAt(contactNames,index,contactCount);
      StorageUtil.removeAt(contactNamesLower,index,contactCount);
      StorageUtil.removeAt(contactPhones,index,contactCount);
      contactCount--;
  }

  /**
   * Each worker runs one job, chosen by the value of state when the thread actually executes.
   */
  public void run()
  {
    switch (state)
    {
      case STATE_SPLASH:
                        showSplash();
                        break;
      case STATE_SEND:
                        sendMessage();
                        break;
      case STATE_COMPOSE:
                        watchGroups();
                       break;
      case STATE_FILTER:
                       filterContacts();
                       break;
    }
  }

  private boolean splashDone;
  /**
   * Polls every 3 seconds, so the splash stays up at least that long. The registration screen then
   * decides whether the user goes straight to composeBox.
   */
  public final void showSplash()
  {
    SplashCanvas splash;

     splash=new SplashCanvas();

    // Hien splash
     display.setCurrent(splash);
     splash.drawSplash();

    // Cho den khi khoi tao xong
    do
    {
        try
        {
          Thread.sleep(3000);
        }
        catch (InterruptedException e){}
    } while (!splashDone);

    new RegistrationScreen(this,composeBox);
    state=0; 
  }

  /**
   * Blocks this worker until the send returns. On success the user goes back to the message; on
   * failure the number screen returns for another try.
   */
  private void sendMessage()
  {
      boolean sendOk=SmsSender.sendText(composeBox.getString(), phoneBox.getString());       

      if (sendOk)
          showAlert(sentMessage,composeBox);
      else
          showAlert(sendFailedMessage,phoneBox);
    state=0;
  }

  /**
   * Every 500 ms, while the contacts screen is active, re-reads the search text and rebuilds the
   * list only if the text changed. Matching is a lowercase substring test, and results appear in
   * sorted order. For example, "AN" matches "Lan" and "Anh".
   */
  private void filterContacts()
  {
      while (state==STATE_FILTER)
      {
          String filter = searchField.getString();

          if (lastFilter==null || filter.compareTo(lastFilter)!=0)
          {
              lastFilter = filter;
              filter=filter.toLowerCase();
              contactChoice.deleteAll();
              int i=0;
              for (i=0;i<contactCount;i++)
              if (contactNamesLower[i].indexOf(filter)!=-1)
              {
                  contactChoice.append(contactNames[i],null);
                  // At most 10 matches are listed.
                  if (contactChoice.size()>=10) break;
              }
          }
          try
          {
              Thread.sleep(500);
          }
          catch (InterruptedException e){}
      }
  }

  /**
   * Every 500 ms, while the emoticon screen is active, compares the selections with the last ones
   * seen. A group change refills the emoticon list from that group's range and previews its first
   * entry. A changed emoticon is previewed at groupStart[k] plus the selected index; for example,
   * with groupStart {0,5,9}, item 2 of group 1 is emoticon 7.
   */
  private void watchGroups()
  {
      while (state==STATE_COMPOSE)
      {
          int i=0;
          if (lastGroupIndex != groupChoice.getSelectedIndex())
          {
              lastGroupIndex=groupChoice.getSelectedIndex();


              int k=groupChoice.getSelectedIndex();

              emoticonChoice.deleteAll();
              for (i=groupStart[k];i< groupStart[k+1];i++)
                 emoticonChoice.append(emoticonNames[i],null);

              emoticonPreview.setText(emoticonTexts[groupStart[k]]);
              // The refilled list selects item 0, so the reset stops the next pass from treating
              // it as a new choice.
              lastEmoticonIndex=0;
          }
           else if (lastEmoticonIndex != emoticonChoice.getSelectedIndex())
           {
               int k=groupChoice.getSelectedIndex();
               lastEmoticonIndex=emoticonChoice.getSelectedIndex();
               int emoIndex=emoticonChoice.getSelectedIndex()+groupStart[k];
               emoticonPreview.setText(emoticonTexts[emoIndex]);
           }

          try
          {
              Thread.sleep(500);
          }
          catch (InterruptedException e){}

      }
  }

  /**
   * Left empty because the constructor and the splash worker already put the first screens on the
   * display.
   */
  public void startApp() throws MIDletStateChangeException
  {
    
  }

  /**
   * Each call starts a new thread; the job is chosen by state, so callers set state first.
   */
  public final void startWorker()
  {
    Thread worker= new Thread(this);
    worker.start();
  }

  public void pauseApp()
  {
   
  }

  public void destroyApp(boolean unconditional)
  throws MIDletStateChangeException
  {

  }
}
