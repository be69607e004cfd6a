/*
 * String keys naming the backup, restore and delete-backup product actions.
 */
package com.cyverel.components.project;

public interface ProductHandler {
    String BACKUP_PRODUCT = "backup-product";
    String RESTORE_BACKUP = "restore-backup";
    String DELETE_BACKUP = "delete-backup";
}
