/*
 * One level in the container's session stack, holding an optional TransactionDefinition, its own
 * index and the TransactionItems it opened, in opening order. A definition is checked against
 * Spring propagation rules when the session is built. Joining propagations must match the previous
 * session's isolation and read-only settings, and set checkPreSession so the session defers to the
 * one below until it has items of its own. A data source name given at index > 0 opens a
 * REQUIRES_NEW transaction at once. endSession ends items in reverse and restores each shadowed
 * item in the container map.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.mvc.CurrentThread;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.core.Constants;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.InvalidTimeoutException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import self.micromagic.util.ref.BooleanRef;

public class TransactionSession {

	private static final Logger LOG = EmapTool.getLog();
	/**
	 * Used only to turn the previous session's isolation level into its ISOLATION_ constant name
	 * for the error message.
	 */
	static final Constants TRANSACTION_DEFINITION_CONSTANTS = new Constants(TransactionDefinition.class);
	static final String LOG_TYPE_PREFIX = "transaction-";

	private final TransactionDefinition transDef;
	private final TransactionContainer container;
	private final int index;
	private boolean checkPreSession;

	private TransactionItem[] transItems;
	private int transItemCount;

	TransactionSession(TransactionDefinition definition, int index, TransactionContainer transactionContainer, String dsName) {
		this.container = transactionContainer;
		this.index = index;
		this.transDef = definition;
		if (definition != null) {
			// Only sessions built from a definition are checked; the default session made by
			// getConnection has none.
			this.checkPreSession = checkTransactionDefinition(index, definition, container);
		}
		int count = 1 + TransactionContainer.ARRAY_INCREASE_AMOUNT;
		this.transItems = new TransactionItem[count];
		// At index 0 the data source name is ignored and no item is opened.
		if (dsName != null && index > 0) {
			DataSourceItem dataSourceItem = InitialDataSource.getDataSourceItem(dsName);
			this.makeTransactionItem(dataSourceItem, null, dsName);
			this.checkPreSession = true;
		}
	}

	/**
	 * 检查事务定义是否可行.
	 * @return 是否需要检查父事务
	 */
	private static boolean checkTransactionDefinition(int index, TransactionDefinition definition, TransactionContainer container) {
		int propagation = definition.getPropagationBehavior();
		if (index == 0) {
			// At the bottom of the stack, a timeout below TIMEOUT_DEFAULT or MANDATORY propagation
			// fails, since there is no outer transaction.
			if (definition.getTimeout() < TransactionDefinition.TIMEOUT_DEFAULT) {
				String msg = "Invalid transaction timeout with definition [" + definition + "].";
				throw new InvalidTimeoutException(msg, definition.getTimeout());
			}
			if (propagation == TransactionDefinition.PROPAGATION_MANDATORY) {
				String msg = "No existing transaction found for transaction marked with propagation [mandatory].";
				throw new IllegalTransactionStateException(msg);
			}
			return false;
		}
		if (propagation == TransactionDefinition.PROPAGATION_NEVER) {
			String msg = "Existing transaction found for transaction marked with propagation [never].";
			throw new IllegalTransactionStateException(msg);
		}
		// Example: PROPAGATION_REQUIRED gives needPre true, so the session joins the one below;
		// REQUIRES_NEW gives false, so it opens its own transactions.
		boolean needPre = propagation != TransactionDefinition.PROPAGATION_NESTED
				&& propagation != TransactionDefinition.PROPAGATION_NOT_SUPPORTED
				&& propagation != TransactionDefinition.PROPAGATION_REQUIRES_NEW;
		if (needPre) {
			// 需要检查父事务的定义
			checkTransactionDefinitionWithPre(index, definition, container);
		}
		return needPre;
	}

	private static void checkTransactionDefinitionWithPre(int index, TransactionDefinition definition, TransactionContainer container) {
		int isolationLevel = definition.getIsolationLevel();
		if (isolationLevel != TransactionDefinition.ISOLATION_DEFAULT) {
			// A non-default isolation level needs a previous session with the same level; a
			// previous session without a definition also fails.
			TransactionDefinition preDef = container.getTransactionSession(index - 1).getTransactionDefinition();
			if (preDef == null || preDef.getIsolationLevel() != isolationLevel) {
				String isolationText = "(unknown)";
				if (preDef != null) {
					isolationText = TRANSACTION_DEFINITION_CONSTANTS.toCode(
							preDef.getIsolationLevel(), "ISOLATION_");
				}
				String msg = "Participating transaction with definition [" + definition
						+ "] specifies isolation level which is incompatible with existing transaction ["
						+ isolationText + "].";
				throw new IllegalTransactionStateException(msg);
			}
		}
		// A writable definition may not join a read-only previous definition; a previous session
		// without a definition passes.
		if (!definition.isReadOnly()) {
			TransactionDefinition preDef = container.getTransactionSession(index - 1).getTransactionDefinition();
			if (preDef != null && preDef.isReadOnly()) {
				String msg = "Participating transaction with definition [" + definition
						+ "] is not marked as read-only but existing transaction is.";
				throw new IllegalTransactionStateException(msg);
			}
		}
	}

	public boolean containsTransaction() {
		return transItemCount > 0;
	}

	/**
	 * 结束子事务.
	 */
	public void endSession(boolean success) {
		// Items end newest first; an exception stops the loop, is logged with session index and
		// item position, and is rethrown without resetting transItemCount.
		for (int i = transItemCount - 1; i >= 0; i--) {
			try {
				TransactionItem item = transItems[i];
				item.endTransaction(success);
				if (item.hasTransaction()) {
					Map<String, String> attrs = new HashMap<String, String>(8);
					attrs.put("id", hashCode() + "-" + this.index);
					attrs.put("success", Boolean.toString(success));
					CurrentThread.addLogger(LOG_TYPE_PREFIX + "end", item.getName(), attrs);
				}
				TransactionItem oldItem = item.getOldTransactionItem();
				// The map is returned to what was current before this item opened: the shadowed
				// item is restored, or the name is cleared.
				if (oldItem == null) {
					this.container.removeTransactionItem(item.getName());
				} else {
					this.container.setTransactionItem(item.getName(), oldItem);
				}
				transItems[i] = null;
			} catch (RuntimeException ex) {
				Object defInfo = transDef == null ? "default" : transDef;
				LOG.error("#E2140200091 Error in end trans, index [" + this.index + "/" + i + "], transaction with definition [" + defInfo + "].");
				throw ex;
			}
		}
		transItemCount = 0;
	}

	public TransactionItem getTransactionItem(DataSourceItem dsItem, BooleanRef newTrans) {
		String name = dsItem.getName();
		// Until this session has its own items, the request goes to the previous session, possibly
		// down several levels; checkPreSession is only set when index > 0.
		if (checkPreSession && !this.containsTransaction()) {
			return container.getTransactionSession(index - 1).getTransactionItem(dsItem, newTrans);
		}
		TransactionItem item = this.container.getTransactionItem(name);
		TransactionItem oldItem = null;
		if (item != null) {
			// An existing item is reused when it belongs to this session, or when it is
			// transactional and this session joins earlier ones. Otherwise a transactional item of
			// another session becomes oldItem, and a plain item is ended, which releases its
			// connection.
			if ((!item.hasTransaction() || !checkPreSession) && item.getTransactionSession() != this) {
				if (item.hasTransaction()) {
					oldItem = item;
				} else {
					item.endTransaction(true);
				}
			} else {
				return item;
			}
		}
		if (newTrans != null) {
			newTrans.value = true;
		}
		return this.makeTransactionItem(dsItem, oldItem, null);
	}

	private TransactionItem makeTransactionItem(DataSourceItem dsItem, TransactionItem oldItem, String dsName) {
		PlatformTransactionManager transactionManager = dsItem.getTransactionManager();
		Object transDef = this.transDef;
		TransactionItem realPreItem = oldItem;
		// Without a definition, a default one named after the data source is used. With dsName it
		// becomes REQUIRES_NEW, the currently mapped item becomes the predecessor, and a plain
		// mapped item is released instead of kept.
		if (transDef == null) {
			DefaultTransactionDefinition tmp = new DefaultTransactionDefinition();
			if (dsName != null) {
				tmp.setName(dsName);
				tmp.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
				realPreItem = this.container.getTransactionItem(dsItem.getName());
				if (realPreItem != null && !realPreItem.hasTransaction()) {
					realPreItem.endTransaction(true);
					realPreItem = null;
				}
			} else {
				tmp.setName(dsItem.getName());
			}
			transDef = tmp;
		}
		TransactionStatus transaction = transactionManager.getTransaction((TransactionDefinition) transDef);
		TransactionItem transItem = new TransactionItem(dsItem, this, transaction, realPreItem);
		this.addTransactionItem(transItem);
		// The new item takes over the name in the container map until endSession restores its
		// predecessor.
		this.container.setTransactionItem(dsItem.getName(), transItem);
		return transItem;
	}

	public TransactionDefinition getTransactionDefinition() {
		return transDef;
	}

	private void addTransactionItem(TransactionItem item) {
		if (transItemCount >= transItems.length) {
			int newLen = transItems.length + TransactionContainer.ARRAY_INCREASE_AMOUNT;
			TransactionItem[] arr = new TransactionItem[newLen];
			System.arraycopy(transItems, 0, arr, 0, transItems.length);
			transItems = arr;
		}
		transItems[transItemCount++] = item;
		// Only transactional items are logged, with id hashCode-index, the same id used when they
		// end.
		if (item.hasTransaction()) {
			String tmpId = hashCode() + "-" + this.index;
			CurrentThread.addLogger(LOG_TYPE_PREFIX + "begin", item.getName(), Collections.singletonMap("id", tmpId));
		}
	}

}
