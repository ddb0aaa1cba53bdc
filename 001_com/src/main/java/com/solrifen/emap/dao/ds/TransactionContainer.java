/*
 * Keeps one request's transaction state in a slot of the AppData caches. That state is a stack of
 * TransactionSession objects and a map from data source name to its current TransactionItem. For a
 * write, getConnection asks the top session for an item, and first pushes a default session if the
 * stack is empty. For a non-transactional read it reuses or creates a plain item in the map.
 * Sessions are pushed and popped in nested order. endTransaction ends every session from top to
 * bottom, then every remaining map item, and rethrows the first failure only after all have been
 * tried.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.dao.DaoService;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.transaction.TransactionDefinition;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.ref.BooleanRef;

/**
 * 为当前线程维护一个事务容器.
 * <p>
 * 构造此容器后, 只有当执行"写"操作时才会开启事务
 */
public class TransactionContainer {

	/**
	 * Growth step for the session array here and for the item array in TransactionSession; both
	 * start with capacity 1 + 2 = 3.
	 */
	static final int ARRAY_INCREASE_AMOUNT = 2;
	private final Map<String, TransactionItem> transItems = new HashMap<String, TransactionItem>();
	private TransactionSession[] transSessions = new TransactionSession[1 + ARRAY_INCREASE_AMOUNT];
	private int transSessionCount;

	public static TransactionContainer currentTransactionContainer(AppData appData) {
		// The container is created lazily on first use, so later calls with the same AppData share
		// one container.
		TransactionContainer transContainer = (TransactionContainer) appData.caches[ISysConst.TRANSACTION_CONTAINER];
		if (transContainer == null) {
			transContainer = new TransactionContainer();
			appData.caches[ISysConst.TRANSACTION_CONTAINER] = transContainer;
		}
		return transContainer;
	}

	/**
	 * 获取连接.
	 */
	public Connection getConnection(String dsName, boolean needTrans, BooleanRef newTrans) {
		DataSourceItem dsItem = InitialDataSource.getDataSourceItem(dsName);
		String name = dsItem.getName();
		boolean realTrans = needTrans;
		// A transaction on a read-only source is allowed only when the call came from
		// DaoService.doQuery, and then it falls back to a non-transactional connection.
		if (needTrans && dsItem.isReadOnly()) {
			if (!isQuery()) {
				throw new IllegalArgumentException("The data source [" + name + "] is read only, can't begin transaction.");
			}
			realTrans = false;
		}
		TransactionItem transItem;
		if (realTrans) {
			// 需要开事务
			if (transSessionCount == 0) {
				// 没有完整的事务定义时, 直接新建一个
				TransactionSession session = new TransactionSession(null, 0, this, null);
				addTransactionSession(session);
			}
			// The newest session decides which item is used, and it sets newTrans to true when it
			// opens a new item.
			transItem = this.getTransactionSession(transSessionCount - 1).getTransactionItem(dsItem, newTrans);
		} else {
			// Whatever item is mapped under this name is reused, which may be a transactional item
			// of an open session.
			transItem = this.getTransactionItem(name);
			if (transItem == null) {
				transItem = new TransactionItem(dsItem, null, null, null);
				this.setTransactionItem(name, transItem);
			}
		}
		return transItem.getConnection();
	}

	/**
	 * 判断当前方法是否是执行查询操作.
	 */
	private static boolean isQuery() {
		StackTraceElement[] stacks = new Throwable().getStackTrace();
		// Frame 0 is this method and frame 1 is getConnection, so indexes 2 to 4 are the callers
		// above getConnection; only those three frames are checked.
		for (int i = 2; i < stacks.length && i < 5; i++) {
			if (DaoService.class.getName().equals(stacks[i].getClassName()) && "doQuery".equals(stacks[i].getMethodName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 增加由TransactionDefinition构造的事务定义.
	 */
	public void pushTransactionSession(TransactionDefinition definition) {
		// The index is the slot the session will occupy, which TransactionSession uses to reach
		// its predecessor at index - 1.
		int index = transSessionCount;
		this.addTransactionSession(new TransactionSession(definition, index, this, null));
	}

	/**
	 * 增加由数据源名称构造的事务定义.
	 */
	public void pushTransactionSession(String dsName) {
		int index = transSessionCount;
		this.addTransactionSession(new TransactionSession(null, index, this, dsName));
	}

	private void addTransactionSession(TransactionSession session) {
		if (transSessionCount >= transSessions.length) {
			// Example: with length 3 and 3 sessions, adding a fourth grows the array to 5.
			int newLen = transSessions.length + ARRAY_INCREASE_AMOUNT;
			TransactionSession[] arr = new TransactionSession[newLen];
			System.arraycopy(transSessions, 0, arr, 0, transSessions.length);
			transSessions = arr;
		}
		int index = transSessionCount++;
		transSessions[index] = session;
	}

	/**
	 * 移除事务定义.
	 */
	public TransactionSession popTransactionSession() {
		if (transSessionCount > 0) {
			int index = transSessionCount - 1;
			TransactionSession session = transSessions[index];
			// Popping only clears the slot; the session's transactions are not ended here, which
			// endSession below does.
			transSessions[index] = null;
			transSessionCount--;
			return session;
		}
		return null;
	}

	/**
	 * 结束之前开启的事务.
	 * @param success 如果为true, 则提交所有事务, 否则会回滚所有事务
	 */
	public void endTransaction(boolean success) {
		RuntimeException error = null;
		// Top-down order ends nested sessions before the ones they were pushed inside, and a
		// failing session does not stop the rest.
		for (int i = transSessionCount - 1; i >= 0; i--) {
			try {
				transSessions[i].endSession(success);
			} catch (RuntimeException ex) {
				if (error == null) {
					error = ex;
				}
			}
			transSessions[i] = null;
		}
		transSessionCount = 0;
		Iterator<TransactionItem> itr = this.transItems.values().iterator();
		while (itr.hasNext()) {
			TransactionItem item = itr.next();
			// The item is removed before it is ended, so the map is emptied even when ending
			// throws.
			itr.remove();
			try {
				item.endTransaction(success);
			} catch (RuntimeException ex) {
				if (error == null) {
					error = ex;
				}
			}
		}
		if (error != null) {
			throw error;
		}
	}

	/**
	 * 移除最后一个事务定义并结束其中的事务.
	 */
	public void endSession(boolean success) {
		TransactionSession session = this.popTransactionSession();
		// A session without items has nothing to commit or roll back.
		if (session != null && session.containsTransaction()) {
			session.endSession(success);
		}
	}

	TransactionSession getTransactionSession(int index) {
		return transSessions[index];
	}

	TransactionItem setTransactionItem(String name, TransactionItem item) {
		return transItems.put(name, item);
	}

	TransactionItem removeTransactionItem(String name) {
		return transItems.remove(name);
	}


	/**
	 * 获取指定数据源名称的事务项.
	 */
	public TransactionItem getTransactionItem(String name) {
		return transItems.get(name);
	}

}
