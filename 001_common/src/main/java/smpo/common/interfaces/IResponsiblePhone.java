package smpo.common.interfaces;

public interface IResponsiblePhone extends IPhone
{
    
}
