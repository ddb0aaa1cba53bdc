package com.solrifen.emap.base.util;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Zip;
import org.apache.tools.ant.types.FileSet;

/**
 * <strong>ZIP格式的文件压缩及解压缩工具类</strong><br>
 * ZIP压缩内部均采用ANT方式实现
 *
 */
public class ZipUtil {
	private ZipUtil(){
	}

	/**
	 * 压缩文件或文件夹为zip，默认重写文件
	 * @param srcFile
	 * @param targerZipFile
	 */
	public static void zip(File srcFile,File targerZipFile){
		zip(srcFile, targerZipFile, true);
	}

	/**
	 * 压缩文件或文件夹为zip
	 * @param srcFile
	 * @param targerZipFile
	 * @param overwrite
	 */
	public static void zip(File srcFile,File targerZipFile,boolean overwrite){
		if(!srcFile.exists()){
			throw new IllegalArgumentException("src file ["+srcFile.getPath()+srcFile.getName()+"] not exist!");
		}

		// With overwrite false an existing target is kept and nothing is zipped, without any
		// signal to the caller.
		if(targerZipFile.exists()){
			if(!overwrite){
				//不覆盖
				return;
			}else{
				targerZipFile.delete();
			}
		}
		zipByAnt(srcFile, targerZipFile);
	}

	/**
	 * 使用ANT方式压缩，<br>
	 * 对文件不做目录位置处理
	 * @param srcFile
	 * @param targerZipFile
	 */
	private static void zipByAnt(File srcFile,File targerZipFile){
		// Each call gets its own Ant Project; tasks and file sets must be bound to one before
		// execute.
		Project project = new Project();							//创建project
		Zip zip = new Zip();										//创建zip
		zip.setProject(project);
		zip.setDestFile(targerZipFile);								//设置压缩文件

		FileSet fileSet = new FileSet();							//创建文件集合
		fileSet.setProject(project);
		// A directory contributes its contents relative to itself, so its own name is not a
		// top-level entry; a single file is added under its name alone.
		if(srcFile.isDirectory()){
			fileSet.setDir(srcFile);			
		}else{
			fileSet.setFile(srcFile);		
		}			//设置文件集合为当前压缩文件
		zip.addFileset(fileSet);

		// Ant reports failures by throwing BuildException, a runtime exception, from execute.
		zip.execute();
	}


	/**
	 * 解压文件，默认覆盖已有文件
	 * <i>目标文件夹targetFolder必须是文件夹</i>
	 * @param zipFile
	 * @param targetFolder
	 */
	public static void unZip(File zipFile,File targetFolder) {
		unZip(zipFile, targetFolder, true);
	}

	/**
	 * 解压文件
	 * <i>目标文件夹destFolder必须是文件夹</i>
	 * @param zipFile
	 * @param destFolder
	 * @param overwrite
	 */
	public static void unZip(File zipFile,File destFolder,boolean overwrite) {
		if(!zipFile.exists()){
			throw new IllegalArgumentException("zip file ["+zipFile.getPath()+zipFile.getName()+"] not exist!");
		}
		// An existing plain file at the destination is rejected; a missing folder is created
		// together with its parent folders.
		if(destFolder.exists()){
			//目标文件存在
			if(destFolder.isFile()){
				//有同名文件
				throw new IllegalArgumentException("dest file ["+destFolder.getPath()+destFolder.getName()+"] is not a directory!");
			}
		}else{
			destFolder.mkdirs();
		}
		unZipByAnt(zipFile, destFolder, overwrite);
	}

	/**
	 * 使用ANT解压缩ZIP方式
	 * @param zipFile
	 * @param destFolder
	 * @param overwrite
	 */
	private static void unZipByAnt(File zipFile,File destFolder,boolean overwrite) {
		Project project = new Project();							//创建project
		Expand expand = new Expand();								//创建解压缩对象
		expand.setProject(project);

		expand.setSrc(zipFile);
		expand.setDest(destFolder);
		// The flag goes straight to Ant's Expand, which decides per entry whether an existing file
		// is replaced.
		expand.setOverwrite(overwrite);
		expand.execute();

	}
}
