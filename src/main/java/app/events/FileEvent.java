package app.events;

import app.handlers.ContactBase;
import app.shape.BaseShape;

import geometry.Item;

import java.io.File;

public class FileEvent extends Event {

	public enum FileOperation {
		AutoSaveFile, LoadFile, SaveFile, SaveShape
	}

	private File  file = null;
	private String name;
	private boolean flagE;
	private BaseShape shape;
	private boolean flagG;
	private boolean flagI = false;
	private FileOperation operation;
	/**
	 * Stays null until setHandle is called.
	 */
	private Item.Continuation fileHandle;

	public FileEvent(File file2) {
		operation = FileOperation.LoadFile;
		file = file2;
	}

	public FileEvent(String name) {
		operation = FileOperation.AutoSaveFile;
		this.name = name;
	}

	public FileEvent(String name, BaseShape shape) {
		operation = FileOperation.SaveShape;
		this.name = name;
		this.shape = shape;
	}

	/**
	 * The boolean parameter is what separates SaveFile from AutoSaveFile in the one-String
	 * constructor.
	 */
	public FileEvent(String name2, boolean flagG) {
		operation = FileOperation.SaveFile;
		name = name2;
		this.flagG = flagG;
	}

	@Override
	public void dispatch(ContactBase handler) {
		handler.onFileEvent(this);
	}

	public Item.Continuation getHandle() {
		return fileHandle;
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}

	public BaseShape getShape() {
		return shape;
	}

	public FileOperation getOperation() {
		return operation;
	}

	public boolean isFlagE() {
		return flagE;
	}

	public boolean isFlagG() {
		return flagG;
	}

	public boolean isFlagI() {
		return flagI;
	}

	public void setHandle(Item.Continuation handle) {
		fileHandle = handle;
	}

	public void setFlagE(boolean flagE) {
		this.flagE = flagE;
	}

	public void setFlagI(boolean flagI) {
		this.flagI = flagI;
	}

}
