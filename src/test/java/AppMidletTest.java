import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts the real AppMidlet in MicroEmulator's headless mode and presses its soft keys.
public class AppMidletTest
{
    private AppMidlet midlet;
    private File outbox;

    @Before
    public void setUp() throws Exception
    {
        // createTempFile only supplies a unique path. Deleting the file leaves it absent until the
        // first send appends to it, so outbox() returns "" for a test that sent nothing.
        outbox = File.createTempFile("outbox", ".txt");
        outbox.delete();
        // The SMS Connection reads this property on every send and appends one "number: payload"
        // line to the file it names.
        System.setProperty("sms.outbox", outbox.getPath());
        start();
    }

    @After
    public void tearDown()
    {
        // premiumPaid is static, so without this reset a test that sets it to true would carry
        // paid state into later tests in the same JVM.
        org.microemu.cldc.sms.Connection.setPremiumPaid(false);
        outbox.delete();
    }

    private void start() throws Exception
    {
        // If the midlet were loaded by a different class loader, the cast to this test's AppMidlet
        // class on the next line would fail.
        Headless.main(new String[] {"--usesystemclassloader", "AppMidlet"});
        midlet = (AppMidlet) ((Common) MIDletBridge.getMicroEmulator()).getLauncher().getCurrentMIDlet();
        // The splash canvas comes before the trial list, so the test waits for both in that order
        // before any test body runs.
        awaitShown(SplashCanvas.class);
        awaitShown(List.class);
    }

    private void continueTrial() throws Exception
    {
        choose("Tiep tuc");
        awaitScreen(midlet.composeBox);
    }

    /**
     * Waits for a List, selects the item whose text equals the one given, and fires SELECT_COMMAND
     * as an implicit list would. If no item matches, the selection stays as it was and the command
     * still fires.
     */
    private void choose(String item) throws Exception
    {
        List list = (List) awaitShown(List.class);
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(item))
                list.setSelectedIndex(i, true);
        listener(list).commandAction(List.SELECT_COMMAND, list);
    }

    /**
     * Fires the first command whose label matches exactly. If no command has that label, it throws
     * AssertionError instead of doing nothing.
     */
    private void press(Displayable screen, String label) throws Exception
    {
        for (Command command : commands(screen))
            if (command.getLabel().equals(label))
            {
                listener(screen).commandAction(command, screen);
                return;
            }
        throw new AssertionError("no command " + label);
    }

    private void press(Displayable screen, String label, Displayable next) throws Exception
    {
        press(screen, label);
        awaitScreen(next);
    }

    /**
     * getCommands is not public on Displayable, so it is called by reflection. The returned array
     * keeps the Vector's order, which the [0] check in the first test relies on.
     */
    private static Command[] commands(Displayable screen) throws Exception
    {
        java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        return (Command[]) ((java.util.Vector<?>) getCommands.invoke(screen)).toArray(new Command[0]);
    }

    private static CommandListener listener(Displayable screen) throws Exception
    {
        java.lang.reflect.Method getListener = Displayable.class.getDeclaredMethod("getCommandListener");
        getListener.setAccessible(true);
        return (CommandListener) getListener.invoke(screen);
    }

    /**
     * Checks the condition about every 20 ms and fails with "timed out" once 10 seconds pass
     * without it holding. A condition already true returns at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void awaitScreen(Displayable screen) throws Exception
    {
        await(() -> midlet.display.getCurrent() == screen);
    }

    private Displayable awaitShown(Class<?> type) throws Exception
    {
        await(() -> type.isInstance(midlet.display.getCurrent()));
        return midlet.display.getCurrent();
    }

    /**
     * Matches the alert text by prefix only, then waits for a screen of the given type, which is
     * the screen shown after the alert.
     */
    private void awaitAlert(String text, Class<?> next) throws Exception
    {
        await(() -> midlet.display.getCurrent() instanceof Alert
            && ((Alert) midlet.display.getCurrent()).getString().startsWith(text));
        awaitShown(next);
    }

    private static String[] items(Choice choice)
    {
        String[] items = new String[choice.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = choice.getString(i);
        return items;
    }

    private String outbox() throws Exception
    {
        return outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), "UTF-8") : "";
    }

    @Test
    public void startShowsSplashThenTrialList() throws Exception
    {
        List list = (List) midlet.display.getCurrent();
        assertEquals("Tin nhan hoT", list.getTitle());
        assertArrayEquals(new String[] {"Tiep tuc", "Dang Ky"}, items(list));
        assertEquals("Thoat", commands(list)[0].getLabel());
        continueTrial();
        assertEquals("Tin nhan", midlet.composeBox.getTitle());
    }

    /**
     * The trial count is one byte in esms.reg. The first continue stores 1, the count is then set
     * to 14, and the next continue raises it to 15. After that, continuing is refused with the
     * expiry alert and the count stays at 15.
     */
    @Test
    public void trialExpiresAfterFifteenStarts() throws Exception
    {
        continueTrial();
        assertArrayEquals(new byte[] {1}, StorageUtil.readRecord("esms.reg"));
        StorageUtil.writeRecord(new byte[] {14}, "esms.reg");
        // Building a RegistrationScreen brings back the trial list, which choose() inside
        // continueTrial waits for.
        new RegistrationScreen(midlet, midlet.composeBox);
        continueTrial();
        assertArrayEquals(new byte[] {15}, StorageUtil.readRecord("esms.reg"));
        new RegistrationScreen(midlet, midlet.composeBox);
        choose("Tiep tuc");
        awaitAlert("Ban da het han dung thu", List.class);
        assertArrayEquals(new byte[] {15}, StorageUtil.readRecord("esms.reg"));
    }

    @Test
    public void registrationIsRefusedUnpaidAndLiftsTrialWhenPaid() throws Exception
    {
        choose("Dang Ky");
        Displayable info = awaitShown(Form.class);
        press(info, "Tro ve");
        choose("Dang Ky");
        awaitShown(Form.class);
        // This reuses the Form object captured first, so it only works if the midlet shows that
        // same info Form again.
        press(info, "Dong y");
        awaitAlert("Khong gui duoc tin nhan!", List.class);
        assertArrayEquals(new byte[] {0}, StorageUtil.readRecord("esms.reg"));
        assertEquals("", outbox());

        org.microemu.cldc.sms.Connection.setPremiumPaid(true);
        choose("Dang Ky");
        awaitShown(Form.class);
        press(info, "Dong y");
        awaitAlert("Ban da dang ky thanh cong", midlet.composeBox.getClass());
        // A paid registration stores 99 and appends a single line to the outbox.
        assertArrayEquals(new byte[] {99}, StorageUtil.readRecord("esms.reg"));
        assertEquals("01600000000: da dang ky esms\n", outbox());
        // Once registered, a new RegistrationScreen goes straight to the screen it is given, with
        // no trial list.
        new RegistrationScreen(midlet, midlet.phoneBox);
        awaitScreen(midlet.phoneBox);
    }

    @Test
    public void exitEndsTheMidletFromListAndMessageBox() throws Exception
    {
        press(midlet.display.getCurrent(), "Thoat");
        // The launcher's current MIDlet differs from this one once the midlet has ended, so the
        // test relaunches with start() to exercise the compose box's exit.
        await(() -> ((Common) MIDletBridge.getMicroEmulator()).getLauncher().getCurrentMIDlet() != midlet);
        start();
        continueTrial();
        AppMidlet running = midlet;
        press(midlet.composeBox, "Thoat");
        await(() -> ((Common) MIDletBridge.getMicroEmulator()).getLauncher().getCurrentMIDlet() != running);
    }

    @Test
    public void sendsMessageWithEmoticonToTypedNumber() throws Exception
    {
        continueTrial();
        midlet.composeBox.setString("Chao ban");
        press(midlet.composeBox, "Soan tin nhan", midlet.composeForm);
        press(midlet.composeForm, "Chon", midlet.composeBox);
        press(midlet.composeBox, "Gui tin", midlet.phoneBox);
        midlet.phoneBox.setString("0912345678");
        press(midlet.phoneBox, "Gui tin");
        awaitAlert("Da gui tin nhan", midlet.composeBox.getClass());
        assertSame(midlet.composeBox, midlet.display.getCurrent());
        assertEquals("0912345678: Chao ban\n(^_^)\n\n", outbox());
    }

    @Test
    public void sendErrorsGiveTheirAlertsAndSendNothing() throws Exception
    {
        continueTrial();
        press(midlet.composeBox, "Gui tin");
        awaitAlert("Chua nhap noi dung", midlet.composeBox.getClass());
        midlet.composeBox.setString("Chao");
        press(midlet.composeBox, "Gui tin", midlet.phoneBox);
        press(midlet.phoneBox, "Gui tin");
        awaitAlert("Chua nhap so dien thoai", midlet.phoneBox.getClass());
        midlet.phoneBox.setString("01600000000");
        press(midlet.phoneBox, "Gui tin");
        awaitAlert("Khong gui duoc tin nhan", midlet.phoneBox.getClass());
        assertSame(midlet.phoneBox, midlet.display.getCurrent());
        press(midlet.phoneBox, "Tro ve", midlet.composeBox);
        assertEquals("", outbox());
    }

    @Test
    public void emoticonGroupsFillPreviewAndMessage() throws Exception
    {
        continueTrial();
        midlet.composeBox.setString("Hi");
        press(midlet.composeBox, "Soan tin nhan", midlet.composeForm);
        assertArrayEquals(new String[] {"Vui", "Buon"}, items(midlet.groupChoice));
        assertArrayEquals(new String[] {"Cuoi", "Nhay mat"}, items(midlet.emoticonChoice));
        // Switching to the second group replaces the emoticon items and refreshes the preview with
        // that group's first emoticon. The await polls because the update happens through the
        // midlet.
        midlet.groupChoice.setSelectedIndex(1, true);
        await(() -> "Khoc".equals(midlet.emoticonChoice.getString(0)) && "(T_T)\n".equals(midlet.emoticonPreview.getText()));
        assertArrayEquals(new String[] {"Khoc", "Tho dai"}, items(midlet.emoticonChoice));
        midlet.emoticonChoice.setSelectedIndex(1, true);
        await(() -> "(-_-)\n".equals(midlet.emoticonPreview.getText()));
        press(midlet.composeForm, "Chon", midlet.composeBox);
        assertEquals("Hi\n(-_-)\n", midlet.composeBox.getString());
        press(midlet.composeBox, "Soan tin nhan", midlet.composeForm);
        // Backing out of the emoticon form leaves the text as it was, with no emoticon added.
        press(midlet.composeForm, "Tro ve", midlet.composeBox);
        assertEquals("Hi\n(-_-)\n", midlet.composeBox.getString());
        assertEquals("Vui\n\u300D", StorageUtil.readResource("/utf16.txt"));
    }

    private void addContact(String name, String number) throws Exception
    {
        // A new contact starts with "09" already in the number field.
        press(midlet.contactsForm, "Them", midlet.editForm);
        assertEquals("09", midlet.editPhoneField.getString());
        midlet.editNameField.setString(name);
        midlet.editPhoneField.setString(number);
        press(midlet.editForm, "Luu", midlet.contactsForm);
    }

    private void select(String name) throws Exception
    {
        await(() -> Arrays.asList(items(midlet.contactChoice)).contains(name));
        midlet.contactChoice.setSelectedIndex(Arrays.asList(items(midlet.contactChoice)).indexOf(name), true);
    }

    @Test
    public void phonebookAddsFiltersEditsDeletesAndChooses() throws Exception
    {
        continueTrial();
        press(midlet.composeBox, "Danh ba", midlet.contactsForm);
        addContact("Lan", "0084911111111");
        addContact("binh", "0922222222");
        addContact("An", "0933333333");
        await(() -> items(midlet.contactChoice).length == 3);
        // The list is sorted ignoring case: An, binh, Lan.
        assertArrayEquals(new String[] {"An", "binh", "Lan"}, items(midlet.contactChoice));
        // The search matches any part of the name and ignores case, so "AN" keeps An and Lan but
        // drops binh.
        midlet.searchField.setString("AN");
        await(() -> items(midlet.contactChoice).length == 2);
        assertArrayEquals(new String[] {"An", "Lan"}, items(midlet.contactChoice));

        select("Lan");
        press(midlet.contactsForm, "Sua", midlet.editForm);
        assertEquals("0084911111111", midlet.editPhoneField.getString());
        midlet.editNameField.setString("Mai");
        press(midlet.editForm, "Luu", midlet.contactsForm);
        select("binh");
        press(midlet.contactsForm, "Xoa");
        // esms.pbk holds each contact as 50 bytes: the name padded to 30 and the number to 20, in
        // sorted order. After the edit and the delete, it holds An followed by Mai.
        assertEquals(String.format("%-30s%-20s%-30s%-20s", "An", "0933333333", "Mai", "0084911111111"),
            new String(StorageUtil.readRecord("esms.pbk")));

        select("Mai");
        press(midlet.contactsForm, "Chon", midlet.phoneBox);
        assertEquals("0084911111111", midlet.phoneBox.getString());
    }

    @Test
    public void phonebookKeepsTenMatchesAndSavesNothingEmpty() throws Exception
    {
        continueTrial();
        press(midlet.composeBox, "Danh ba", midlet.contactsForm);
        // Adds eleven contacts, from Ban 10 down to Ban 0. Only the first ten matches in sorted
        // order are listed, so Ban 0 comes first and the count is 10.
        for (int i = 10; i > -1; i--)
            addContact("Ban " + i, "09" + i);
        await(() -> "Ban 0".equals(midlet.contactChoice.getString(0)));
        assertEquals(10, midlet.contactChoice.size());
        press(midlet.contactsForm, "Them", midlet.editForm);
        press(midlet.editForm, "Luu");
        // Saving an empty form shows no new screen, so a fixed pause stands in for polling before
        // checking that the edit form is still current.
        Thread.sleep(300);
        assertSame(midlet.editForm, midlet.display.getCurrent());
        // Still 11 records of 50 bytes, 550 in all: the empty entry was not stored.
        assertEquals(11 * 50, StorageUtil.readRecord("esms.pbk").length);
        press(midlet.editForm, "Tro ve", midlet.contactsForm);
        press(midlet.contactsForm, "Tro ve", midlet.composeBox);
    }
}
