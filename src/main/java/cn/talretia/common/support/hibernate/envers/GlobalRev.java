/*
 * Maps the Envers revision table z_global_rev, with one row per audit revision. Each row holds an
 * identity-generated revision number, the revision timestamp that Envers fills in, and the user
 * that GlobalRevListener records when Envers hands it each new instance before saving. Because @Id
 * sits on a getter, JPA uses property access, so the mapping goes through these getters and
 * setters.
 */
package cn.talretia.common.support.hibernate.envers;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

@Entity
@Table(name = "z_global_rev")
@RevisionEntity(GlobalRevListener.class)
public class GlobalRev {

    private Long id;

    private LocalDateTime updateTime;

    private String updateBy;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @RevisionNumber
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @RevisionTimestamp
    @Column
    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }

    @Column
    public String getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(String updateBy) {
        this.updateBy = updateBy;
    }
}
