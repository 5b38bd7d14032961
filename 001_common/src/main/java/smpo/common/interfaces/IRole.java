package smpo.common.interfaces;

import java.util.Set;

public interface IRole extends INested<IRole>, IIdentifiable<IRole>
{
    String getName();

    IRole setName(String name);

    String getRemark();

    IRole setRemark(String remark);

    /**
     * Permissions are held in a Set, so a duplicate id is kept only once.
     */
    Set<Long> getPermissions();

    IRole setPermissions(Set<Long> permissions);

    boolean isDeleted();

    IRole setDeleted(boolean deleted);
}
