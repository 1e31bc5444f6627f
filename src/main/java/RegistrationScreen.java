/*
 * Trial gate shown after the splash. A one-byte record counts how many times the user has
 * continued without registering, and 99 marks a registered user, for whom the constructor goes
 * straight to the next screen. Otherwise a list offers to continue, allowed while the count is
 * below 15 and counted in the record, or to register. Registering shows a notice and, once the
 * user agrees, sends a registration SMS on a new thread. A successful send saves 99 and moves on;
 * a failure returns to the list.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class RegistrationScreen
  implements Runnable,CommandListener
{
  private byte state; // 99: da dang ky. >=15: het han dung thu
  private Command exitCommand,backCommand,agreeCommand;
  private List optionsList;  // Danh sach lua chon
  private Form infoForm;  // Khung thong tin
  private StringItem infoText; // Thong tin
  private Alert alert;

  private MIDlet midlet;
  private Display display;
  private Displayable returnScreen;

  public RegistrationScreen(MIDlet midlet,Displayable nextScreen)
  {
      this.midlet = midlet;

      // Lay doi tuong display
      display=Display.getDisplay(midlet);
      
      returnScreen = nextScreen;

      // Lay trang thai tu the nho
      loadState();
      // A registered user skips every screen, and the commands are never built.
      if (state==99) {
         // Neu da dang ky thi khong can lam gi ca
         display.setCurrent(nextScreen);
         return;
      }

      buildScreens();
  }

  private void buildScreens()
  {
    // Tao cac doi tuong
        alert= new Alert(null,null,null,AlertType.ALARM);
        alert.setTimeout(2000);

        backCommand= new Command("Tro ve",Command.BACK, 1);
        agreeCommand=new Command("Dong y",Command.OK,1);
        exitCommand=new Command("Thoat", Command.EXIT, 1);

        // Hien thi man hinh danh sach
        display.setCurrent(getOptionsList());
  }

  public final void commandAction(Command command,Displayable displayable)
  {
    // Xu ly su kien:
    if (displayable==infoForm)
    {
      if (command==backCommand)
         display.setCurrent(getOptionsList());
      else if (command==agreeCommand)
      {
         // Returns to the list while sending runs in the background; the alert with the result
         // then replaces it.
         display.setCurrent(getOptionsList());
         (new Thread(this)).start();   // Gui tin nhan!
       }
       return;
    }
    else if (displayable==optionsList)
    {
      if (command==exitCommand)
      {
         display.setCurrent(null);
         midlet.notifyDestroyed();
      }
      else if (command==List.SELECT_COMMAND)
      {
         switch (getOptionsList().getSelectedIndex())
         {
            case 0:
                  // Tiep tuc
                  if (state<15)
                  {
                    // Van trong giai doan chay dung thu
                    state++;
                    // The count is saved before leaving, so it survives a restart.
                    saveState();
                    display.setCurrent(returnScreen);
                    // Drops the gate's screens and commands, since the gate is not shown again in
                    // this run.
                    clearScreens();
                  }
                  else
                  {
                    alert.setString("Ban da het han dung thu.truy cap ngay http://sms-app.example");
                    display.setCurrent(alert,optionsList);
                  }
                  break;
            case 1:
                  display.setCurrent(getInfoForm());
                  break;           
         }
      }

    }
  }
  


  /**
   * Built on first use and reused afterwards.
   */
  private List getOptionsList()
  {
    if (optionsList==null)
    {
      optionsList= new List("Tin nhan hoT",
                            List.IMPLICIT,
                      new String[] { "Tiep tuc", "Dang Ky"} ,null);
      optionsList.addCommand(exitCommand);
      optionsList.setCommandListener(this);
    }
    return optionsList;
  }


  private Form getInfoForm()
  {
    if (infoForm==null)
    {
      // Built on first use; the agree command starts the registration send.
      infoForm = new Form(null, new Item[] { getInfoText() });
      infoForm.addCommand(agreeCommand);
      infoForm.addCommand(backCommand);
      infoForm.setCommandListener(this);
    }
    return infoForm;
  }
  private StringItem  getInfoText()
  {
    if (infoText==null)
    {
      infoText= new StringItem(null,"Chuong trinh Tin Nhan Vui,lam sap nguon nokia den trang (xyzSMS) duoc be kh\u00f3a boi (xyz) website: sms-app.example\n"+
                                    "Chuong trinh se gui tin nhan dang ky den so 01600000000 (300d/tn). Bam ok de tjep tuc ?");
    }
    return infoText;
  }

  private void clearScreens()
  {
    // Giai phong bo nho
    exitCommand=null;backCommand=null;agreeCommand=null;
    optionsList=null;
    infoForm=null;
    infoText=null;
  }


  private void loadState()
  {
    // Ten ban ghi: esms.reg
    byte[] data;
    
    data=StorageUtil.readRecord("esms.reg");    

    // With no record, the count starts at 0 and is written at once.
    if (data==null)    {        state=0;         saveState();    }
    else          state=data[0];    
  
  }

  private void saveState()
  {
    byte[] data;
    data=new byte[1];
    data[0]=state;
      
    StorageUtil.writeRecord(data,"esms.reg");    
  }


  /**
   * Blocks on the send, so it runs on its own thread and not the UI thread.
   */
  public final void run()
  {
    boolean sendOk;

    // Thu dang ky

    sendOk=SmsSender.sendText("da dang ky esms","01600000000");

    if (sendOk)
    {
       state=99;
       saveState();
       alert.setString("Ban da dang ky thanh cong. Chuc ban vui ve voi xyzSMS!");
       display.setCurrent(alert,returnScreen);
    }
    else
    {
       alert.setString("Khong gui duoc tin nhan! Hay thu lai lan nua nhe! Hoac ljen he 01600000000.");
       display.setCurrent(alert,optionsList);
    }
  }
}
