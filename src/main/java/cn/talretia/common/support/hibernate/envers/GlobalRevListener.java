/*
 * Fills updateBy on each new GlobalRev with whatever CurrentUserUtils.currentUserUidWithNull
 * returns; the id and timestamp are left to the database and Envers.
 */
package cn.talretia.common.support.hibernate.envers;

import cn.talretia.common.utils.CurrentUserUtils;

import org.hibernate.envers.RevisionListener;

public class GlobalRevListener implements RevisionListener {

    @Override
    public void newRevision(Object revisionEntity) {
        GlobalRev globalRev = (GlobalRev) revisionEntity;
        globalRev.setUpdateBy(CurrentUserUtils.currentUserUidWithNull());
    }
}
