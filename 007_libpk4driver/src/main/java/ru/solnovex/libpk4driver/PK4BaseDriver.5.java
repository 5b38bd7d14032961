package ru.solnovex.libpk4driver;

import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.parser.Parser;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import ru.solnovex.libpk4.PK4Device;
import ru.solnovex.libpk4.PK4Protocol;
import ru.solnovex.libpk4.commands.IPK4CommandCallback;
import ru.solnovex.libsender.BaseSocketSender;
import smpo.common.enums.ChannelType;
import smpo.common.enums.Command;
import smpo.common.enums.Event;
import smpo.common.enums.ExtenderType;
import smpo.common.enums.GuardStatus;
import smpo.common.enums.LightStatus;
import smpo.common.enums.LinkStatus;
import smpo.common.enums.LogStatus;
import smpo.common.enums.SensorState;
import smpo.common.enums.SensorType;
import smpo.common.exceptions.ChannelNotFoundException;
import smpo.common.exceptions.CommandDoesNotAcceptedException;
import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.ConvertNotFoundException;
import smpo.common.exceptions.ExtenderNotFoundException;
import smpo.common.exceptions.ExtenderTypeNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ReceiverNotFoundException;
import smpo.common.exceptions.SectionNotFoundException;
import smpo.common.exceptions.SensorNotFoundException;
import smpo.common.exceptions.TableNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IChannel;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IDevice;
import smpo.common.interfaces.IExtender;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IPhone;
import smpo.common.interfaces.IReceiver;
import smpo.common.interfaces.ISection;
import smpo.common.interfaces.ISensor;
import smpo.common.interfaces.IWatcher;
import smpo.common.primitives.CommandDescriptor;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.EventFactory;
import smpo.server.factory.EventThread;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.factory.Watchdog;
import smpo.server.primitives.Device;
import smpo.server.primitives.DevicePhone;
import smpo.server.primitives.Envelope;
import smpo.server.primitives.Extender;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Section;
import smpo.server.primitives.Sensor;
import smpo.server.prototypes.RCPrototype;
import smpo.server.toolbox.kts.KtsHelper;

public class PK4BaseDriver extends RCPrototype implements IReceiver, BaseSocketSender.IErrorNotifier,
        PK4Protocol.IDeviceManager, IPK4CommandCallback {

    private boolean checkConfig(PK4Device dev , String textMessage, Map<String,Object> context) throws SQLException, ReceiverNotFoundException, CommandDoesNotAcceptedException{
        IDevice device = findDeviceDescriptor(dev );
        String logName=getLogName(dev.getProtocol());
        boolean changed = false,finalize = false,config = false;

        boolean removeSections =!context.containsKey("removeUnusedSections") || Boolean.parseBoolean(context.get("removeUnusedSections") + "");
        boolean removeSensors = !context.containsKey("removeUnusedSensors") || Boolean.parseBoolean(context.get("removeUnusedSensors") + "");

        context.put("removeUnusedSections",removeSections);
        context.put("removeUnusedSensors",removeSensors);

        if(device==null) return false;

        synchronized(device)
        {    

            
            //Проверка конфигурации, или команды (по сути семантический разбор текстового сообщения)
            IWatcher watcher=null;
            try{
                watcher=GuardFactory.getInstance().getWatcher(device.getWatcherId());
            }
            catch(WatcherNotFoundException ex){
                Log.log(logName, getContext(dev )).warn(ex,ex);
            }

            //Найдем контракт, с которым связан прибор, и владельца контракта.
            //При таком контракте у новых зон будет хозяин
            IContract contract=null;
            IGuardObject ownerObject=null;

            for(long objectId:device.getObjects())                    
            {
                try 
                {
                    IGuardObject guardObject=GuardFactory.getInstance().getObject(objectId);
                    contract=GuardFactory.getInstance().getContract(guardObject.getId());
                    if(contract.isSelfGuard()){
                        ownerObject=guardObject;
                        break;
                    }
                } 
                catch (ObjectNotFoundException | ContractNotFoundException ex) 
                {
                }                                               
            }

            if(ownerObject==null&&device.getObjects().size()==1)
            {
                try {
                    ownerObject=GuardFactory.getInstance().getObject(device.getObjects().iterator().next());
                } catch (ObjectNotFoundException ex) {                  
                } 
            }


            //Сначала распарсим весь конфиг
            HashMap<String,ValueDescription> map=null;

            try {

                map = Parser.parseConfig(textMessage);
                if(map.size()>0)
                {
                    device.updateConfig(map);
                    ((Device) device).updateConfigForConfigurator(map);
                    ((Device) device).setEPPSDevice(false);
                    ((Device) device).update();
                }
            } catch (Exception ex) {
                Log.log(logName, getContext(dev )).warn(ex,ex);
            }


            //Переходим к расшифровке старого формата команд
            Pattern tokenPattern = Pattern.compile("WS-.+?(?=[\r\n])|WK-.+?(?=[\r\n])|[^\\\" ]*[\\\"].+?[\\\"]|[^ \n\r]+");
            Matcher tokenMatcher = tokenPattern.matcher(textMessage);           
            while (tokenMatcher.find()) 
            {
                String topToken = tokenMatcher.group(0);
                List<String> tokenz = new ArrayList<>();
                //Раскрытие диапазона вида ИМЯn:m-значение в отдельные токены
                Pattern p = Pattern.compile("^([a-zA-Zа-яА-ЯёЁ!]+)(\\d+):(\\d+)-(.*)$");
                Matcher m = p.matcher(topToken.trim());
                if (m.find()) {
                    tokenz = expandRange(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
                } 
                else 
                {
                    tokenz.add(topToken);
                }

                for (String token : tokenz)
                {
                    token = token.toUpperCase();

                    ((Device) device).incrementKeysCurrentAmountByOne();
                    {                        
                        p = Pattern.compile("^CF-(\\d+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            if ("11".equals(m.group(1))) {
                                boolean switched = !((Device) device).isSemicolonSupported();
                                ((Device) device).setSemicolonSupported(true);
                                if (switched) {
                                    ((Device) device).sendCommandNowait(new CommandDescriptor(Command.GetConfig));
                                }
                            } else {
                                ((Device) device).setSemicolonSupported(false);
                            }
                        }
                    }

                    p = Pattern.compile("^TD-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        
                        String type = m.group(1);
                        config = true;
                        changed = changed || !type.equals(device.getTypeID());
                        device.setTypeID(type);
                    }
                    
                    
                    //KS1/KS3: запуск конфигурирования прибора
                    Pattern ks1Pattern = Pattern.compile("^KS1-(.+)$");
                    Matcher ks1Matcher = ks1Pattern.matcher(token.trim());
                    Pattern ks3Pattern = Pattern.compile("^KS3-(.+)$");
                    Matcher ks3Matcher = ks3Pattern.matcher(token.trim());
                    if ((ks1Matcher.find()||ks3Matcher.find()) && !device.isConfiguring()) 
                    {
                        startDeviceConfiguring(device);
                    }
                    
                    
                    Pattern longPattern = Pattern.compile("^LM(\\d+)-(\\d+)\\.(\\d+)$");
                    Matcher longMatcher = longPattern.matcher(token.trim());
                    Pattern shortPattern = Pattern.compile("^LM(\\d+)-(\\d+)$");
                    Matcher shortMatcher = shortPattern.matcher(token.trim());
                    Pattern lrPattern = Pattern.compile("^LR(\\d+)-(\\d+)\\.(\\d+)$");
                    Matcher lrMatcher = lrPattern.matcher(token.trim());

                    int code = -1, type = -1;
                    long time = 0;
                    if (longMatcher.find()) {
                        config = true;
                        code = Integer.parseInt(longMatcher.group(1));
                        type = Integer.parseInt(longMatcher.group(2));
                        time = Long.parseLong(longMatcher.group(3))*1000L;
                    } else if (shortMatcher.find()) {
                        config = true;
                        code = Integer.parseInt(shortMatcher.group(1));
                        type = Integer.parseInt(shortMatcher.group(2));
                        time = 0;
                    } else if (lrMatcher.find()) {
                        config = true;
                        code = Integer.parseInt(lrMatcher.group(1));
                        type = Integer.parseInt(lrMatcher.group(2));
                        time = Long.parseLong(lrMatcher.group(3))*1000L;
                    }
                    if (type < 0 || type >= SensorType.values().length) {
                        code = -1;
                    }
                    if (code != -1) {                        

                        ISensor t;
                        try {
                            t = device.getSensorByIndex(code);
                            if (t.getType() != SensorType.values()[type] || t.getDelay() != time) {
                                t.setType(SensorType.values()[type]);
                                t.setDelay(time);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Updated Device id:" + device.getId() + ", Tail:" + code + ", type:" + type + ", delay:" + time);
                            }
                        } catch (SensorNotFoundException ex) {
                            t = new Sensor();
                            t.setIndex(code);
                            t.setDelay(time);
                            t.setType(SensorType.values()[type]);
                            device.addSensor(t);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Tail:" + code + ", type:" + type + ", delay:" + time);
                        }

                        t.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + code);

                    }
                    p = Pattern.compile("^ZN(\\d+)-([\\d|,]+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        code = Integer.parseInt(m.group(1));

                        Section s;
                        try {
                            s = (Section) device.getSectionByIndex(code);
                        } catch (SectionNotFoundException ex) {
                            s = new Section();
                            s.setIndex(code);

                            if(ownerObject!=null)
                                s.setObjectID(ownerObject.getId());

                            device.addSection(s);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + code);
                        }

                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + code);

                        String[] list = m.group(2).split(",");
                        for (String str : list) {
                            int tid = Integer.parseInt(str.trim());

                            ISensor t;
                            try {
                                t = device.getSensorByIndex(tid);
                                if (t.getSectionIndex() != code) {
                                    t.setSectionIndex(code);
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Updated Device id:" + device.getId() + ", Tail:" + t.getIndex() + ", Section:" + code);
                                }
                            } catch (SensorNotFoundException ex) {
                                t = new Sensor();
                                t.setIndex(tid);
                                t.setSectionIndex(code);
                                device.addSensor(t);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Tail:" + code);
                            }

                            t.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + code);
                        }
                    }

                    longPattern = Pattern.compile("^LW(\\d+)-(\\d+)\\.(\\d+)\\.(\\d+)$");
                    longMatcher = longPattern.matcher(token.trim());
                    shortPattern = Pattern.compile("^LW(\\d+)-(\\d+)\\.(\\d+)\\.(\\d+),(\\d+)$");
                    shortMatcher = shortPattern.matcher(token.trim());

                    code = -1;
                    int mask = -1;
                    long out = -1;
                    if (longMatcher.find()) {
                        code = Integer.parseInt(longMatcher.group(1));
                        type = Integer.parseInt(longMatcher.group(2));
                        mask = Integer.parseInt(longMatcher.group(3));
                        time =Long.parseLong(longMatcher.group(4))*1000L;
                    } else if (shortMatcher.find()) {
                        code = Integer.parseInt(shortMatcher.group(1));
                        type = Integer.parseInt(shortMatcher.group(2));
                        mask = Integer.parseInt(shortMatcher.group(3));
                        time = Long.parseLong(shortMatcher.group(4))*1000L;
                        out = Long.parseLong(shortMatcher.group(5))*1000L;
                    }
                    if (code != -1) 
                    {

                        ISensor s;
                        try {
                            s = device.getSensorByIndex(code);
                        } catch (SensorNotFoundException ex) {
                            s = new Sensor();
                            s.setIndex(code);
                            s.setSectionIndex(1);
                            device.addSensor(s);
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Sensor:" + code);
                        }


                        s.setDelay(time);

                        try {
                            ISection sec = device.getSectionByIndex(s.getSectionIndex());
                            sec.setDelay(out);
                        } catch (SectionNotFoundException ex) {
                        }


                        switch (type) {
                            case 0:

                                device.removeSensor(s);
                                changed = true;
                                s = null;
                                break;
                            case 1:
                                s.setType(SensorType.TYPE_SKIP);
                                s.setState(SensorState.UNUSED);
                                s=null;
                                break;
                            case 2:
                                if ((mask & 0x01) != 0) {
                                    if ((mask & 0x02) != 0) {
                                        s.setType(SensorType.TYPE_GAS_RESTORABLE);
                                    } else if ((mask & 0x04) != 0) {
                                        s.setType(SensorType.TYPE_WATER_RESTORABLE);
                                    } else if ((mask & 0x08) != 0) {
                                        s.setType(SensorType.TYPE_TECH_RESTORABLE);
                                    }
                                } else {
                                    if ((mask & 0x02) != 0) {
                                        s.setType(SensorType.TYPE_GAS);
                                    } else if ((mask & 0x04) != 0) {
                                        s.setType(SensorType.TYPE_WATER);
                                    } else if ((mask & 0x08) != 0) {
                                        s.setType(SensorType.TYPE_TECH);
                                    }
                                }

                                break;
                            case 3:
                                s.setType(SensorType.TYPE_CONTROL);
                                break;
                            case 4:
                                if ((mask & 0x01) != 0) {
                                    s.setType(SensorType.TYPE_FIRE_T1_CR);
                                } else {
                                    s.setType(SensorType.TYPE_FIRE_T1);
                                }
                                break;
                            case 5:
                                if ((mask & 0x20) != 0) {
                                    s.setType(SensorType.TYPE_PATRUL);
                                } else if ((mask & 0x01) != 0) {
                                    s.setType(SensorType.TYPE_KTS);
                                } else if ((mask & 0x0A) != 0) {
                                    s.setType(SensorType.TYPE_PASS_BR);
                                } else if ((mask & 0x02) != 0) {
                                    s.setType(SensorType.TYPE_PASS);
                                } else if ((mask & 0x08) != 0) {
                                    s.setType(SensorType.TYPE_SECURITY_BR);
                                } else if (time > 0) {
                                    s.setType(SensorType.TYPE_ENTRANCE);
                                } else {
                                    s.setType(SensorType.TYPE_SECURITY);
                                }
                                break;
                        }
                        
                        if (s != null) {
                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id: " + device.getId() + ", Tail:" + code);
                            changed = true;
                        } else {
                            Log.log(logName, getContext(dev)).debug("Tail ignored: " + code);
                        }
                    }

                    p = Pattern.compile("^YZ(\\d+)-(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        int sensorIndex = Integer.parseInt(m.group(1));
                        int sectionIndex = Integer.parseInt(m.group(2));

                        sectionIndex = sectionIndex == 0 ? -1 : sectionIndex;

                        Section s = null;
                        if (sectionIndex > 0) {
                            try {
                                s = (Section) device.getSectionByIndex(sectionIndex);
                            } catch (SectionNotFoundException ex) {
                                s = new Section();
                                s.setIndex(sectionIndex);

                                if(ownerObject!=null)
                                    s.setObjectID(ownerObject.getId());

                                device.addSection(s);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + sectionIndex);
                            }

                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + sectionIndex);
                        }
                        ISensor t = null;
                        try {
                            t = device.getSensorByIndex(sensorIndex);
                            if (t.getSectionIndex() != sectionIndex) {
                                t.setSectionIndex(sectionIndex);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Updated Device id:" + device.getId() + ", Tail:" + t.getIndex() + ", Section:" + sectionIndex);
                            }
                        } catch (SensorNotFoundException ex) {
                            t = new Sensor();
                            t.setIndex(sensorIndex);
                            t.setSectionIndex(sectionIndex);
                            device.addSensor(t);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Tail:" + sensorIndex);
                        }

                        t.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + sensorIndex);
                    }

                    String pass = "";
                    p = Pattern.compile("^BL-(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find() && !Settings.getInstance().get("productionserver", false)) 
                    {
                        boolean forceDevicePassword = true;
                        try {
                            forceDevicePassword=(boolean)watcher.getParam("forceDevicePassword");
                        } catch (ParameterNotFoundException ex) {
                            
                        }

                        code = Integer.parseInt(m.group(1));
                        if (code == 0 && (!device.isEngineerMode()||forceDevicePassword)) 
                        {
                            pass = "00000000" + String.format("%X", new SecureRandom().nextLong());
                            pass = pass.substring(pass.length() - 6);
                        } 
                        else 
                        {
                            if (code == 1 && device.isEngineerMode()) {
                                pass = "0";
                            }
                        }

                        if (!pass.isEmpty()) 
                        {
                            ((Device) device).setHost(Settings.getInstance().getNest());
                            ((Device) device).sendCommandNowait(new CommandDescriptor(Command.ConfPassword, pass));
                        }
                    }

                    p = Pattern.compile("^PS-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        pass = m.group(1);
                        device.setPassword(pass);
                        changed = true;
                    }

                    p = Pattern.compile("^RL(\\d+)-(\\d+)\\.(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        code = Integer.parseInt(m.group(1));
                        type = 0;
                        if (!(m.group(2) + "").isEmpty()) {
                            type = Integer.parseInt(m.group(2));
                        }

                        IExtender e = null;
                        try
                        {
                            ExtenderType extenderType = ExtenderType.findByIndex(type);
                            e = device.getExtenderByIndex(extenderType, code);

                            if (e.getType() == ExtenderType.URadio && !e.getSensors().isEmpty()) {
                                e = null;
                            }
                        } 
                        catch (ExtenderNotFoundException | ExtenderTypeNotFoundException ex) 
                        {

                            //Считаем, что такого шлейфового расширителя нет на устройстве
                            if(ex.getClass().equals(ExtenderTypeNotFoundException.class)){
                                Log.log(logName, getContext(dev)).warn(ex);                                
                            }

                            if (type > 0) {
                                e = new Extender();
                                e.setIndex(code);
                                device.getExtenders().add(e);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id: " + device.getId() + ", Extender: " + code);
                            }
                        }

                        if (e != null) 
                        {
                            changed = e.getType().ordinal() != type || changed;                         


                            try {
                                ExtenderType extenderType = ExtenderType.findByIndex(type);
                                e.setType(extenderType);

                            } 
                            catch(ExtenderTypeNotFoundException ex){

                                Log.log(logName, getContext(dev)).debug(ex.getMessage());
                            }
                            if (e.getType() == ExtenderType.Unknown) {

                                Log.log(logName, getContext(dev)).debug("Device id: " + device.getId() + ", REMOVE Extender: " + code);
                                device.getExtenders().remove(e);
                                changed = true;
                            }
                        }
                    }

                    p = Pattern.compile("^ZR(\\d+)-(\\d+)\\.(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        code = Integer.parseInt(m.group(1));
                        int count = Integer.parseInt(m.group(2));

                        String[] zones = m.group(3).split(",");

                        IExtender e = null;
                        try {
                            e = device.getExtenderByIndex(null, code);
                            if (e.getType() == ExtenderType.URadio && !e.getSensors().isEmpty()) {
                                e = null;
                            }
                        } catch (ExtenderNotFoundException ex) {
                            if (count > 0) {
                                e = new Extender();
                                e.setIndex(code);
                                device.getExtenders().add(e);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code);
                            }
                        }
                        if (e != null) {
                            if (count > 0) {
                                for (String z : zones) {
                                    if (!z.isEmpty()) {
                                        int sCode = Integer.parseInt(z);
                                        if (sCode != 0) {
                                            ISensor s = null;
                                            try {
                                                s = device.getSensorByIndex(sCode);
                                            } catch (SensorNotFoundException ex) {
                                                s = new Sensor();
                                                s.setIndex(sCode);
                                                s.setSectionIndex(e.getSectionIndex());

                                                device.addSensor(s);
                                                changed = true;
                                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + sCode);
                                            }

                                            s.setActualized(true);
                                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + sCode);

                                            if (s.getExtenderIndex() != code || s.getExtenderID() == -1) {
                                                s.setExtenderIndex(e.getType(), code);
                                                Log.log(logName, getContext(dev)).debug("Actualized ext. number Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + sCode);
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                    isZS(device, token, changed, logName, dev);

                    p = Pattern.compile("^RA(\\d+)-(\\d+)\\.(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) 
                    {

                        code = Integer.parseInt(m.group(1));
                        int count = Integer.parseInt(m.group(2));
                        int start = Integer.parseInt(m.group(3));

                        IExtender e = null;

                        try {
                            e = device.getExtenderByIndex(null, code);
                            if (e.getType() == ExtenderType.URadio && !e.getSensors().isEmpty()) {
                                e = null;
                            }

                        } catch (ExtenderNotFoundException ex) {
                            e = new Extender();
                            e.setIndex(code);
                            device.getExtenders().add(e);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code);
                        }
                        if (e != null) {
                            if (count > 0) {
                                for (int i = 0; i < count; i++) {
                                    Sensor s = null;
                                    try {
                                        s = (Sensor) device.getSensorByIndex(start + i);
                                    } catch (SensorNotFoundException ex) {
                                        s = new Sensor();
                                        s.setIndex(start + i);
                                        s.setSectionIndex(1);
                                        device.addSensor(s);
                                        changed = true;
                                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + (start + i));
                                    }
                                    s.setActualized(true);
                                    Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Extender:" + code + ", Tail:" + (start + i));

                                    if (s.getExtenderIndex() != code || s.getExtenderID() == -1) {
                                        Log.log(logName, getContext(dev)).debug("Actualized ext. number Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + (start + i));
                                        s.setExtenderIndex(e.getType(), code);
                                        changed = true;
                                    }
                                }
                            } else {
                                if (start != 0) {
                                    changed = changed || e.getSectionIndex() != start;
                                    e.setSectionIndex(start);
                                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Section:" + start);
                                } else {
                                    device.getExtenders().remove(e);
                                    for (ISensor s : device.getSensors()) {
                                        if (s.getExtenderIndex() == code && !s.isRadioSensor()) {
                                            s.setExtenderIndex(e.getType(), -1);
                                        }
                                    }
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Device id:" + device.getId() + ", REMOVE Extender:" + code);
                                }
                            }
                        }
                    }

                    p = Pattern.compile("^XXDR(\\d+)-(\\d+)\\.(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        code = Integer.parseInt(m.group(1));
                        int one = Integer.parseInt(m.group(2));
                        int two = Integer.parseInt(m.group(3));

                        IExtender e = null;
                        try {
                            e = device.getExtenderByIndex(ExtenderType.URadio, code);
                        } catch (ExtenderNotFoundException ex) {
                            e = new Extender();
                            e.setIndex(code);
                            device.getExtenders().add(e);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code);
                        }
                        e.setType(ExtenderType.URadio);

                        if (one > 0 || two > 0) {
                            if (one > 0) {
                                Sensor s = null;
                                try {
                                    s = (Sensor) device.getSensorByIndex(one);
                                } catch (SensorNotFoundException ex) {
                                    s = new Sensor();
                                    s.setIndex(one);
                                    s.setSectionIndex(1);
                                    s.setRadioSensor(true);
                                    device.addSensor(s);
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + one);
                                }
                                s.setActualized(true);
                                Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + one);

                                if (s.getExtenderIndex() != code || s.getExtenderID() == -1) {
                                    s.setExtenderIndex(e.getType(), code);
                                    Log.log(logName, getContext(dev)).debug("Actualized ext. number Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + one);
                                    changed = true;
                                }
                            }
                            if (two > 0) {
                                Sensor s = null;
                                try {
                                    s = (Sensor) device.getSensorByIndex(two);
                                } catch (SensorNotFoundException ex) {
                                    s = new Sensor();
                                    s.setIndex(two);
                                    s.setSectionIndex(1);
                                    s.setRadioSensor(true);
                                    device.addSensor(s);
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + two);
                                }
                                s.setActualized(true);
                                Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + two);

                                if (s.getExtenderIndex() != code || s.getExtenderID() == -1) {
                                    Log.log(logName, getContext(dev)).debug("Actualized ext. number Device id:" + device.getId() + ", Extender:" + code + ", Sensor:" + two);
                                    s.setExtenderIndex(e.getType(), code);
                                    changed = true;
                                }
                            }
                        } else {
                            if (e.getType() == ExtenderType.URadio) {
                                device.getExtenders().remove(e);
                                for (ISensor s : device.getSensors()) {
                                    if (s.getExtenderIndex() == code && s.isRadioSensor()) {
                                        s.setExtenderIndex(e.getType(), -1);
                                    }
                                }
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Device id:" + device.getId() + ", REMOVE Extender:" + code);
                            }
                        }
                    }


                    //проверка конфигурации для расширителя УО
                    changed = isXXDS(device, token, logName, dev) || changed;

                    //проверка конфигурации УО, тип 1
                    changed = isXOType1(device, token, logName, dev) || changed;

                    //проверка конфигурации УО, тип 2
                    changed = isXOType2(device, token, logName, dev) || changed;

                    p = Pattern.compile("^LB(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        code = Integer.parseInt(m.group(1));
                        String name = m.group(2);

                        Sensor s = null;
                        try {
                            s = (Sensor) device.getSensorByIndex(code);
                        } catch (SensorNotFoundException ex) {
                            s = new Sensor();
                            s.setIndex(code);
                            s.setSectionIndex(1);
                            device.addSensor(s);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Sensor:" + code);
                        }

                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + code);

                        changed = changed || !name.equals(s.getDescription());

                        if (s.getDescription().isEmpty()) {
                            s.setDescription(name);
                        }
                    }

                    boolean occurrs = false;

                    p = Pattern.compile("^ВЗЯТ$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^VZYAT$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        changed = changed || device.getLinkStatus() != LinkStatus.GPRS;
                        device.setLinkStatus(LinkStatus.GPRS);

                        config = true;
                        code = 1;

                        Section s = null;
                        try {
                            s = (Section) device.getSectionByIndex(code);
                        } catch (SectionNotFoundException ex) {
                            s = new Section();
                            s.setIndex(code);

                            if(ownerObject!=null)
                                s.setObjectID(ownerObject.getId());

                            device.addSection(s);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + code);
                        }

                        s.setConditionPriority(true);
                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + code);
                        changed = changed || s.getGuardStatus() != GuardStatus.Guard;
                        s.setGuardStatus(GuardStatus.Guard);

                        for (ISensor se : device.getSensors()) {
                            se.setSectionIndex(code);

                            if (!se.isSpecialTypeSensor()
                                    && !se.isExcluded()
                                    && !se.isStatusAlarm()
                                    && !se.isStatusFault()) {
                                changed = changed || se.getState() != SensorState.NORMA;
                                se.setState(SensorState.NORMA);
                            }
                        }
                    }

                    occurrs = false;

                    p = Pattern.compile("^СНЯТ$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^SNYAT$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        changed = changed || device.getLinkStatus() != LinkStatus.GPRS;
                        device.setLinkStatus(LinkStatus.GPRS);

                        config = true;
                        code = 1;

                        Section s = null;
                        try {
                            s = (Section) device.getSectionByIndex(code);
                        } catch (SectionNotFoundException ex) {
                            s = new Section();
                            s.setIndex(code);

                            if(ownerObject!=null)
                                s.setObjectID(ownerObject.getId());

                            device.addSection(s);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Section:" + code);
                        }

                        s.setConditionPriority(true);
                        s.setActualized(true);
                        Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + code);
                        changed = changed || s.getGuardStatus() != GuardStatus.NotGuard;
                        s.setGuardStatus(GuardStatus.NotGuard);
                        for (ISensor se : device.getSensors()) {
                            se.setSectionIndex(code);
                            if (!se.isSpecialTypeSensor()
                                    && !se.isExcluded()
                                    && !se.isStatusAlarm()
                                    && !se.isStatusFault()) {
                                changed = changed || se.getState() != SensorState.UNLOCK;
                                se.setState(SensorState.UNLOCK);
                            }
                        }
                    }

                    occurrs = false;

                    p = Pattern.compile("^РЗД(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^RZD(\\d+)-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        config = true;
                        code = Integer.parseInt(m.group(1));
                        Section s = null;
                        try {
                            s = (Section) device.getSectionByIndex(code);
                        } catch (SectionNotFoundException ex) {
                        }

                        if (s != null) {
                            s.setConditionPriority(s.isEmpty());

                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Section:" + code);

                            s.calcCondition();

                            switch (m.group(2).toUpperCase()) {
                                case "ВЗЯТ":
                                case "VZYAT":
                                    changed = changed || s.getGuardStatus() != GuardStatus.Guard;
                                    s.setGuardStatus(GuardStatus.Guard);
                                    for (ISensor x : s.getSensors()) {
                                        if (!x.isStatusArmed()) {
                                            x.setState(SensorState.NORMA);
                                            x.setActualized(true);
                                        }
                                    }
                                    break;
                                case "СНЯТ":
                                case "SNYAT":
                                    changed = changed || s.getGuardStatus() != GuardStatus.NotGuard;
                                    s.setGuardStatus(GuardStatus.NotGuard);
                                    for (ISensor x : s.getSensors()) {
                                        if (x.isStatusArmed()) {
                                            x.setState(SensorState.UNLOCK);
                                            x.setActualized(true);
                                        }
                                    }
                                    break;
                            }
                        }
                    }

                    occurrs = false;
                    boolean isCondition = false;

                    p = Pattern.compile("^ШЛ(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                        isCondition = true;
                    } else {
                        p = Pattern.compile("^L(\\d+)-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        } else {
                            p = Pattern.compile("^ЗОНА(\\d+)-(.+)$");
                            m = p.matcher(token.trim());
                            if (m.find()) {
                                occurrs = true;
                            } else {
                                p = Pattern.compile("^ZONA(\\d+)-(.+)$");
                                m = p.matcher(token.trim());
                                if (m.find()) {
                                    occurrs = true;
                                }
                            }
                        }
                    }

                    if (occurrs) {
                        config = true;
                        code = Integer.parseInt(m.group(1));

                        Sensor s = null;
                        try {
                            s = (Sensor) device.getSensorByIndex(code);
                        } catch (SensorNotFoundException ex) {
                            if (!isCondition) {
                                s = new Sensor();
                                s.setIndex(code);
                                s.setSectionIndex(1);
                                device.addSensor(s);
                                changed = true;
                                Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Sensor:" + code);
                            }
                        }
                        if (s != null) {
                            ISection section = null;
                            s.setActualized(true);
                            Log.log(logName, getContext(dev)).debug("Actualized Device id:" + device.getId() + ", Tail:" + code);

                            try {
                                section = device.getSectionByIndex(s.getSectionIndex());
                            } catch (SectionNotFoundException ex) {
                            }

                            switch (m.group(2).toUpperCase()) {
                                case "ВЗЯТА":
                                case "НОРМА":
                                case "ВЗЯТ":
                                case "NORMA":
                                case "VZYAT":
                                    if (section != null
                                            && section.isConditionPriority()
                                            && section.getGuardStatus() == GuardStatus.NotGuard
                                            && !s.isSpecialTypeSensor()) {
                                        changed = changed || s.getState() != SensorState.UNLOCK;
                                        s.setState(SensorState.UNLOCK);
                                    } else {
                                        changed = changed || s.getState() != SensorState.NORMA;
                                        s.setState(SensorState.NORMA);
                                    }
                                    break;
                                case "НАРУШЕНА":
                                case "НАР.":
                                case "НАРУШЕН":
                                case "NAR.":
                                    if (section != null && section.getGuardStatus() == GuardStatus.NotGuard) {
                                        changed = changed || s.getState() != SensorState.UNLOCK;
                                        s.setState(SensorState.UNLOCK);
                                    } else {
                                        changed = changed || s.getState() != SensorState.ALERT;
                                        s.setState(SensorState.ALERT);
                                    }
                                    break;
                                case "ТРЕВОГА":
                                case "TREVOGA":
                                    changed = changed || s.getState() != SensorState.ALERT;
                                    s.setState(SensorState.ALERT);
                                    break;
                                case "СНЯТА":
                                case "СНЯТ":
                                case "SNYAT":
                                    changed = changed || s.getState() != SensorState.UNLOCK;
                                    s.setState(SensorState.UNLOCK);
                                    break;
                                case "НЕИСПРАВ.":
                                case "NEISPRAV.":
                                    changed = changed || s.getState() != SensorState.FAULT;
                                    s.setState(SensorState.FAULT);
                                    break;
                                case "НЕИСПОЛЬЗ.":
                                case "NEISPOL^Z.":
                                case "NEISPOL'Z."://кривой кодинг
                                    changed = changed || s.getState() != SensorState.UNUSED;
                                    s.setState(SensorState.UNUSED);
                                    break;
                                case "ВЗЛОМ":
                                case "VZLOM":
                                    changed = changed || s.getState()!= SensorState.BREAK;
                                    s.setState(SensorState.BREAK);
                                    break;
                                case "ПОЖАР":
                                    changed = changed || s.getState()!= SensorState.ALERT;
                                    s.setState(SensorState.ALERT);
                                    break;
                                case "ВНИМ. ПОЖАР":
                                    changed = changed || s.getState() != SensorState.ATTENTION;
                                    s.setState(SensorState.ATTENTION);
                                    break;
                            }
                        }
                    }


                    p = Pattern.compile("^OM-(\\d+)$");
                    m = p.matcher(token.trim());
                    if(m.find()){
                        config = true;
                        long hours = Integer.parseInt(m.group(1)) * 1000L * 60 * 60;
                        try {
                            IChannel channel = device.getChannel(ChannelType.CSD);
                            if(channel.getFaultTimeout()!=hours){
                                changed = true;
                                channel.setFaultTimeout(hours);
                                if(channel.getFaultLinkTimeout()>0)
                                    channel.setFaultLinkTimeout(hours*2);
                                Log.log(logName, getContext(dev)).debug("Set CSD fault timeout to: "+hours+" hours");
                            }
                        } catch (ChannelNotFoundException ex) {
                        }
                    }

                    p = Pattern.compile("^CT(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        int sn = Integer.parseInt(m.group(1));
                        DevicePhone p1=null;

                        for(IPhone pp:device.getPhones())
                            if(pp.getSimNumber()==sn)
                            {
                                p1=(DevicePhone) pp;
                                break;
                            }
                        if(p1==null) 
                        {
                            p1 = new DevicePhone();
                            p1.setSimNumber(sn);
                            device.addPhone(p1);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", SIM:" + sn);
                        }

                        int lim = Integer.parseInt(m.group(2));
                        changed = changed || p1.getBalanceLimit() != lim;
                        p1.setBalanceLimit(lim);
                    }

                    p = Pattern.compile("^II-(\\d+)");
                    m = p.matcher(token.trim());
                    if (m.find() && ((Device) device).getImei().isEmpty() && !m.group(1).isEmpty()) {
                        ((Device) device).setImei(m.group(1));
                    }


                    p = Pattern.compile("^PH(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;

                        int sn = Integer.parseInt(m.group(1));
                        String phone = m.group(2).trim();
                        phone = phone.replace("%20", "").replace("%", "");

                        DevicePhone p1 = null;

                        for(IPhone pp:device.getPhones())
                            if(pp.getSimNumber()==sn)
                            {
                                p1=(DevicePhone) pp;
                                break;
                            }
                        if(p1==null) {
                            p1 = new DevicePhone();
                            p1.setSimNumber(sn);
                            device.addPhone(p1);
                        }

                        if (!phone.isEmpty() && p1.getPhone().isEmpty()) {
                            p1.setPhone(phone);
                        }

                        changed = true;
                        Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", SIM:" + sn);

                    }

                    p = Pattern.compile("^SH(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;

                        int sn = Integer.parseInt(m.group(1));
                        String ccid = m.group(2).trim().toUpperCase();

                        DevicePhone p1 = null;

                        boolean isInAlarm = false;


                        for (IPhone pp : device.getPhones()) {
                            if (pp.getSimNumber() == sn
                                    && ccid.equals(((DevicePhone) pp).getCcid().trim().toUpperCase())) {
                                p1 = (DevicePhone) pp;
                                break;
                            }
                        }

                        if (p1 == null) {
                            for (IPhone pp : device.getPhones()) {
                                if (pp.getSimNumber() == sn
                                        && !((DevicePhone) pp).getCcid().trim().isEmpty()) {
                                    p1 = (DevicePhone) pp;
                                    isInAlarm = true;
                                    break;
                                }
                            }

                            if (p1 == null) {
                                //телефон с таким номером SIM есть, но без указания CCID
                                for (IPhone pp : device.getPhones()) {
                                    if (pp.getSimNumber() == sn
                                            && ((DevicePhone) pp).getCcid().trim().isEmpty()) {
                                        p1 = (DevicePhone) pp;
                                        p1.setCcid(ccid);
                                        changed = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (p1 == null) {
                            p1 = new DevicePhone();
                            p1.setSimNumber(sn);
                            p1.setCcid(ccid);
                            device.addPhone(p1);
                            changed = true;
                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", SIM:" + sn);
                        }

                        if(isInAlarm)
                        {
                            boolean isBlocked=true;
                            if(!device.isBlocked()&&!device.isSuspended())
                            {
                                List<ISection> listsections=device.getSections();
                                for(ISection sec:listsections){
                                    try {
                                        IGuardObject obj=GuardFactory.getInstance().getObject(sec.getObjectID());
                                        if(!obj.isBlocked()) isBlocked=false;
                                    } catch (ObjectNotFoundException ex) {

                                    }
                                }
                            }

                            Set<Long> listObjects = device.getObjects();
                            if(listObjects.isEmpty()) listObjects.add(-1L);

                            if(isBlocked)
                            {
                                Envelope env=null;
                                for(long idObject:listObjects)
                                {
                                    try {
                                        env =sn==1? new Envelope(1, Event.REMOVE_SIM1.getCode()):new Envelope(1, Event.REMOVE_SIM2.getCode());
                                        env.setPort(dev.getPort());
                                        env.setDeviceID(device.getId());
                                        env.setObjectID(idObject);
                                        env.setInfo("(Заменена SIM-карта "+(p1.getPhone().isEmpty()?" ":" c номером телефона "+p1.getPhone())+")");
                                        EventFactory.getInstance().handle(env);

                                    } catch (TableNotFoundException | ConvertNotFoundException ex) {
                                        Log.log(logName, getContext(dev)).warn(ex,ex);
                                    }
                                }

                                ((Fiscal) new Fiscal(LogStatus.Info, env)
                                        .setDescription("ЗАМЕНА SIM-КАРТЫ "+sn+" с ID SIM:"+p1.getCcid()+(p1.getPhone().isEmpty()?" ":" и номером телефона "+p1.getPhone())+" на ID SIM:"+ccid+", ИН прибора "+device.getNumber()+"("+device.getId()+")")
                                        .setSourceID(device.getId()))
                                        .update();
                                p1.setCcid(ccid);
                                p1.setPhone("");

                                changed = true;
                            }
                            else
                            {
                                Envelope env=null;
                                for(long idObj:listObjects)
                                {
                                    try {
                                        env = new Envelope(1, Event.SIM_CHANGED.getCode());
                                        env.setGenerated(true);
                                        env.setObjectID(idObj);
                                        env.setPort(dev.getPort());
                                        env.setInfo(" "+sn+(p1.getPhone().isEmpty()?" ":" (номер телефона "+p1.getPhone()+")"));
                                        env.setDeviceID(device.getId());
                                        EventFactory.getInstance().handle(env);
                                    } catch (TableNotFoundException|ConvertNotFoundException ex) {
                                        Log.log(logName, getContext(dev)).warn(ex,ex);
                                    }
                                }
                                ((Fiscal) new Fiscal(LogStatus.Alert, env)
                                        .setDescription("Несанкционированная замена SIM-КАРТЫ "+sn+" с ID SIM:"+p1.getCcid()+(p1.getPhone().isEmpty()?" ":" и номером телефона "+p1.getPhone())+" на ID SIM:"+ccid+", ИН прибора "+device.getNumber()+"("+device.getId()+")")
                                        .setSourceID(device.getId()))
                                        .update();

                                p1.setCcid(ccid);
                                p1.setPhone("");

                                changed = true;
                            }
                        }                        

                        if(Settings.getInstance().get("productionserver", false) && device.getPhones().size()==2 && !device.isCheckDone()) {
                            try{
                                String ccidsim1 = ((DevicePhone) device.getPhones().get(0)).getCcid();
                                String ccidsim2 = ((DevicePhone) device.getPhones().get(1)).getCcid();

                                if(!ccidsim1.isEmpty() && !ccidsim2.isEmpty() && !ccidsim1.equals(ccidsim2))
                                    device.setCheckDone(true);

                            }catch (Exception ex){
                                Log.log(logName, getContext(dev)).warn(ex,ex);
                            }
                        }                        
                    }

                    occurrs = false;

                    //флаг occurrs здесь не выставляется, токен ВЗЛОМ только распознается
                    p = Pattern.compile("^ВЗЛОМ$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                    } else {
                        p = Pattern.compile("^VZLOM$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                        }
                    }

                    if (occurrs) {
                        changed = changed || !device.isBoxOpened();
                        device.setBoxOpened(true);
                        config = true;
                    }

                    occurrs = false;

                    p = Pattern.compile("^ТЕМПЕРАТУРА(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^TEMPERATURA(\\d+)-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        switch (m.group(2)) {
                            case "НОРМА":
                            case "NORMA":
                                changed = changed || device.isCold() || device.isHot();
                                device.setHot(false);
                                device.setCold(false);
                                break;
                            case "ПОНИЖ.":
                            case "PONIZH.":
                                changed = changed || !device.isCold();
                                device.setHot(false);
                                device.setCold(true);
                                break;
                            case "ПОВЫШ.":
                            case "POVYSH.":
                                changed = changed || !device.isHot();
                                device.setHot(true);
                                device.setCold(false);
                                break;
                        }
                        config = true;
                    }

                    p = Pattern.compile("^SV(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        String ver = m.group(1);

                        if (Character.isDigit(ver.charAt(0))) {
                            config = true;

                            changed = changed || !ver.equals(device.getVersion());

                            if (device.getVersion().contains(",")) {
                                try {
                                    String copr = device.getVersion().split(",")[1];
                                    device.setVersion(ver + "," + copr);
                                } catch (Exception ex) {
                                }
                            } else {
                                device.setVersion(ver);
                            }
                        }
                    }

                    p = Pattern.compile("^CS(\\d+)-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        String ver = m.group(2);

                        if (Character.isDigit(ver.charAt(0))) {
                            config = true;

                            changed = changed || !ver.equals(device.getVersion());

                            if (device.getVersion().isEmpty()) {
                                device.setVersion("," + ver);
                            } else if (device.getVersion().contains(",")) {
                                String verhead = device.getVersion().substring(0, device.getVersion().indexOf(","));
                                device.setVersion(verhead + "," + m.group(2));
                            } else {
                                device.setVersion(device.getVersion() + "," + m.group(2));
                            }
                        }
                    }

                    p = Pattern.compile("^V(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        String ver = m.group(1);

                        if (Character.isDigit(ver.charAt(0))) {

                            config = true;

                            changed = changed || !ver.equals(device.getVersion());
                            device.setVersion(ver);
                        }
                    }

                    p = Pattern.compile("^U-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        String u = m.group(1);
                        config = true;

                        boolean on = !Character.isDigit(u.charAt(0));
                        changed = changed || device.isReservedPower() != on || device.isFaultPower() && !on;

                        EventThread.setReservedPower((Device) device, on);

                        if (!on)
                            ((Device) device).restoreFaultPower();

                        try {

                        if(on&&(watcher!=null&&(boolean)watcher.getParam("reservedPowerAlarm"))){
                            Watchdog.getInstance().pushDeviceForReservedPowerControl(device);
                        }

                        }catch (ParameterNotFoundException ex) {
                                                                                    
                        }
                    }

                    occurrs = false;

                    p = Pattern.compile("^ТАМПЕР-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^TAMPER-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs) {
                        if (!"НОРМА".equals(m.group(1)) && !"NORMA".equals(m.group(1))) {
                            changed = changed || !device.isBoxOpened();
                            device.setBoxOpened(true);
                        } else {
                            changed = changed || device.isBoxOpened();
                            device.setBoxOpened(false);
                        }
                    }

                    occurrs = false;

                    p = Pattern.compile("^КАНАЛ-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        occurrs = true;
                    } else {
                        p = Pattern.compile("^KANAL-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            occurrs = true;
                        }
                    }

                    if (occurrs && null != m.group(1)) {
                        switch (m.group(1)) {
                            case "ETHERNET":
                                changed = changed || device.getLinkStatus() != LinkStatus.Ethernet;
                                device.setLinkStatus(LinkStatus.Ethernet);
                                break;
                            case "WIFI":
                                changed = changed || device.getLinkStatus() != LinkStatus.WIFI;
                                device.setLinkStatus(LinkStatus.WIFI);
                                break;
                            case "GPRS":
                                changed = changed || device.getLinkStatus() != LinkStatus.GPRS;
                                device.setLinkStatus(LinkStatus.GPRS);
                                break;
                            case "CSD":
                                changed = changed || device.getLinkStatus() != LinkStatus.CSD;
                                device.setLinkStatus(LinkStatus.CSD);
                                break;
                            case "SMS":
                                changed = changed || device.getLinkStatus() != LinkStatus.SMS;
                                device.setLinkStatus(LinkStatus.SMS);
                                break;
                            case "РАДИОКАНАЛ":
                                changed = changed || device.getLinkStatus() != LinkStatus.Radiochannel;
                                device.setLinkStatus(LinkStatus.Radiochannel);
                                break;
                        }
                    }



                    boolean boccurrs = false;

                    p = Pattern.compile("^СИГНАЛ-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        boccurrs = true;
                    } else {
                        p = Pattern.compile("^SIGNAL-(.+)$");
                        m = p.matcher(token.trim());
                        if (m.find()) {
                            boccurrs = true;
                        }
                        else
                        {   
                            p = Pattern.compile("^СИГНАЛА=(.+)$");
                            m = p.matcher(token.trim());
                            if (m.find()) {
                                boccurrs = true;
                            }
                        }
                    }

                    if (boccurrs) {

                        int lev = Integer.parseInt(m.group(1));
                        

                        try
                        {
                            if(device.isEngineerMode())
                                generateEnvelope(Event.GSM_SIGNAL_LEVEL, dev,device, -1L, lev+" балл(а/ов)");
                            else
                                for(long id:device.getObjects())
                                    generateEnvelope(Event.GSM_SIGNAL_LEVEL, dev, device, id, lev+" балл(а/ов)");
                        }                       
                        catch (TableNotFoundException|ConvertNotFoundException ex) 
                        {                        
                            Log.log(logName, getContext(dev)).warn(ex,ex);
                        }
                        
                    }


                    checkBattery(token.trim(),device,Log.log(logName,getContext(dev)),dev);
                    parseUA(device, token.trim(), logName, dev);
                    parseUZ(device, token.trim(), logName, dev);

                    parseXXNB(device, token.trim(), logName, dev);

                    p = Pattern.compile("^PL-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        try {
                            Device child = (Device) device;
                            if (m.group(1).startsWith("START")) {
                                child.setLogsLoaded(false);
                                child.setLogsAmount(Integer.parseInt(token.trim().split("START.")[1]));
                            } else if (m.group(1).startsWith("END")) {
                                child.setLogsLoaded(true);
                            } else {
                                String log = parseRawLog(m.group(1));
                                ((Device) device).getLogs().add(log);
                            }
                        } catch (Exception e) {

                        }
                    }

                    p = Pattern.compile("^MH-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        try {
                            Device child = (Device) device;
                            if (m.group(1).startsWith("START")) {
                                child.setEventsLoaded(false);
                                child.setEventsAmount(Integer.parseInt(token.trim().split("START.")[1]));
                            } else if (m.group(1).startsWith("END")) {
                                child.setEventsLoaded(true);
                            } else {
                                child.getEvents().putAll(extractDataEventsFromPK4Array(m.group(1), logName, dev));
                            }
                        } catch (Exception e) {

                        }
                    }


                    //подсветка
                    p = Pattern.compile("^MM-(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find() && !m.group(1).isEmpty()) {

                        LightStatus status=LightStatus.values()[Integer.parseInt(m.group(1))];

                        config = true;
                        changed = changed || device.getLightStatus() != status;
                        device.setLightStatus(status);

                    }

                    //Взятие только в ненарушенном состоянии
                    p = Pattern.compile("^AC$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        changed = changed || !device.isSafeArm();
                        device.setSafeArm(true);
                    }

                    //Парсинг таймера зон
                    p = Pattern.compile("^ZM(\\d+)-(\\d+)\\.(.+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        config = true;

                        int index = Integer.parseInt(m.group(1));
                        int ccode = Integer.parseInt(m.group(2));
                        long ctime = 0;

                        if (!m.group(3).isEmpty()) {
                            ctime = Integer.parseInt(m.group(3)) * 1000L * 60L;
                        }

                        ISensor t;
                        try {
                            t = device.getSensorByIndex(index);
                        } catch (SensorNotFoundException ex) {
                            t = new Sensor();
                            t.setIndex(index);
                            t.setType(SensorType.TYPE_SECURITY);
                            device.addSensor(t);
                            changed = true;

                            Log.log(logName, getContext(dev)).debug("Appended Device id:" + device.getId() + ", Tail:" + code + ", type:" + type + ", delay:" + time);
                        }

                        t.setActualized(true);

                        changed = changed || (ccode != 0) != t.isBlocked();

                        if (ccode != 0 && !t.isBlocked()) {

                            try {

                                Envelope env = new Envelope(1, Event.IN_SERVICE.getCode());
                                env.setGenerated(true);
                                env.setDeviceID(device.getId());
                                env.setObjectID(t.getSectionIndex() > 0 ? device.getSectionByIndex(t.getSectionIndex()).getObjectID() : -1L);
                                env.setInfo("зоны " + t.getIndex() + " прибора " + device.getNumber());
                                env.setSection(t.getSectionIndex());
                                env.setSensor(t.getIndex());
                                env.setChannelType(channelType);
                                env.setPort(dev.getPort());
                                env.setProtocol(dev.getProtocol());
                                env.setLinkStatus(device.getLinkStatus());
                                EventFactory.getInstance().handle(env);

                            } catch (TableNotFoundException | ConvertNotFoundException | SectionNotFoundException ex) {
                                Log.log(logName, getContext(dev)).warn(ex,ex);
                            }

                            t.setBlocked(true);
                            t.setBeginTime(AtomTime.currentTime());
                            t.setBlockedTime(ctime);

                        } else if (t.isBlocked()) {

                            t.setBlocked(false);
                            try {

                                Envelope env = new Envelope(1, Event.IN_SERVICE_DONE.getCode());
                                env.setGenerated(true);
                                env.setDeviceID(device.getId());
                                env.setObjectID(t.getSectionIndex() > 0 ? device.getSectionByIndex(t.getSectionIndex()).getObjectID() : -1L);
                                env.setInfo("зоны " + t.getIndex() + " прибора " + device.getNumber());
                                env.setSection(t.getSectionIndex());
                                env.setSensor(t.getIndex());
                                env.setChannelType(channelType);
                                env.setPort(dev.getPort());
                                env.setProtocol(dev.getProtocol());
                                env.setLinkStatus(device.getLinkStatus());
                                EventFactory.getInstance().handle(env);

                            } catch (TableNotFoundException | ConvertNotFoundException | SectionNotFoundException ex) {
                                Log.log(logName, getContext(dev)).warn(ex,ex);
                            }

                        }

                    }

                    //Ethernet
                    p = Pattern.compile("^IE-(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        try {

                            ValueDescription val = (ValueDescription) device.getConfigMap().get("mc");
                            if (val != null
                                    && val.getSubValues() != null
                                    && val.getSubValues().get(1) != null
                                    && "0".equals(((SubValue) val.getSubValues().get(1)).getValue())) {
                                if ("1".equals(m.group(1))) {
                                    if (device.getMainLinkStatus() != LinkStatus.Ethernet
                                            || !device.isLockMainChannel()) {
                                        ((Device) device).setMainLinkStatus(LinkStatus.Ethernet);
                                        device.setLockMainChannel(true);
                                        changed = true;
                                    }
                                } else if ("2".equals(m.group(1))) {
                                    if (device.getMainLinkStatus() != LinkStatus.WIFI
                                            || !device.isLockMainChannel()) {
                                        ((Device) device).setMainLinkStatus(LinkStatus.WIFI);
                                        device.setLockMainChannel(true);
                                        changed = true;
                                    }
                                }
                            }
                            config = true;
                        } catch (Exception ex) {
                            Log.log(logName, getContext(dev)).warn(ex,ex);
                        }
                    }
                    //Основной канал

                    p = Pattern.compile("^MC-(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        if ("1".equals(m.group(1))) {
                            if (device.getMainLinkStatus() != LinkStatus.GPRS
                                    || !device.isLockMainChannel()) {
                                ((Device) device).setMainLinkStatus(LinkStatus.GPRS);
                                device.setLockMainChannel(true);
                                changed = true;
                            }
                        } else {
                            ValueDescription val = (ValueDescription) device.getConfigMap().get("ie");
                            if (val == null
                                    && (device.getMainLinkStatus() != LinkStatus.Ethernet
                                    || !device.isLockMainChannel())) {
                                ((Device) device).setMainLinkStatus(LinkStatus.Ethernet);
                                device.setLockMainChannel(true);
                                changed = true;
                            } else if (val != null
                                    && val.getSubValues() != null
                                    && val.getSubValues().get(1) != null
                                    && "2".equals(((SubValue) val.getSubValues().get(1)).getValue())
                                    && (device.getMainLinkStatus() != LinkStatus.WIFI
                                    || !device.isLockMainChannel())) {
                                ((Device) device).setMainLinkStatus(LinkStatus.WIFI);
                                device.setLockMainChannel(true);
                                changed = true;
                            } else if (device.getMainLinkStatus() != LinkStatus.Ethernet
                                    || !device.isLockMainChannel()) {
                                ((Device) device).setMainLinkStatus(LinkStatus.Ethernet);
                                device.setLockMainChannel(true);
                                changed = true;
                            }
                        }

                        config = true;
                    }

                    boolean ecKey = false;

                    p = Pattern.compile("^EC-$");
                    m = p.matcher(token.trim());
                    if (m.find()) {
                        config = true;
                        ecKey = true;

                        //Если это сообщение конца конфигурирования, значит сброшено состояние,
                        //Это время можно считать началом окончания конфигурирования

                        if (((Device) device).isConfiguringStarted()) {
                            ((Device) device).setConfiguringComplete(true);
                            ((Device) device).setConfiguringEnable(true);
                            ((Device) device).setConfiguringStarted(false);

                            ((Device) device).setGuardStatusTime(AtomTime.currentTime());

                            changed = true;
                        }

                        KtsHelper.addEndConfigData(device.getId());
                    }


                    //ПАРСИНГ ДЛЯ ПЭН
                    //ЗДЕСЬ СЧИТЫВАЕМ ЧИСЛО ПЭН, ТЕПЕРЬ МОЖЕМ КОНФИГУРИРОВАТЬ
                    p = Pattern.compile("^BC-(\\d+)$");
                    m = p.matcher(token.trim());
                    if(m.find())
                    {

                        config = true;
                        ((Device) device).setConfiguringEnable(true);
                        changed = true;

                        //считываем количество ПЭН
                        int keysAmount=Integer.parseInt(m.group(1));
                        ((Device) device).setKeysMaxAmount(keysAmount);

                        ((Device) device).setKeyBCPresent(true);

                        if(!device.isConfiguring()) startDeviceConfiguring(device);
                    }

                    //НАРЯДНЫЙ ПЭН

                    p = Pattern.compile("^VC-(\\d+)$");
                    m = p.matcher(token.trim());
                    if (m.find()) {

                        String vcKey=m.group(1);

                        ((Device) device).setBurnVCKey(vcKey);
                        GuardFactory.getInstance().updateBurnVCKeys(vcKey);
                        changed = true;
                    }

                    //Стирание неактуальных конфигов прибора после его конфигурирования
                    if(ecKey && device.isConfiguring())   
                    {
                        Set<Object> toDelete = new HashSet<>();                        

                        if(removeSections)
                        {
                            //Удаляем зоны, которых вообще нет
                            for(ISection s:device.getSections()){
                                if(!s.isActualized())toDelete.add(s);
                            }

                            if(toDelete.size()!=device.getSections().size())
                                for(Object s:toDelete){
                                    device.removeSection((ISection) s);
                                    changed = true;
                                    Log.log(logName, getContext(dev)).debug("NOT Actualized Device id:" + device.getId() + ", REMOVE Section:" + ((ISection)s).getIndex());
                                }
                        }

                        if(removeSensors)
                        {
                            //Удаляем шлейфы, которых вообще нет
                            toDelete.clear();

                            boolean pure = false,extr = false;

                            for(ISensor s:device.getSensors()){
                                if(!s.isActualized()) 
                                    toDelete.add(s);
                                else
                                {
                                    if(s.getExtenderIndex()>0)
                                        extr = true;
                                    else
                                        pure = true;
                                }
                            }

                            if(extr||pure)
                                for(Object s:toDelete){
                                    if((((ISensor) s).getExtenderIndex()>0&&extr)||(((ISensor) s).getExtenderIndex()<=0&&pure)){
                                        device.removeSensor((ISensor) s);
                                        Log.log(logName, getContext(dev)).debug("NOT Actualized Device id:" + device.getId() + ", REMOVE Sensor:" + ((ISensor)s).getIndex());
                                        changed = true;
                                    }
                                }
                        }

                        device.setConfiguring(false);
                        finalize = true;                        
                    }
                }
            }                                
                    
            if(changed)
            {
                //В любом случае, по итогу обработки порции обновим прибор

                ((Device) device).setEPPSDevice(false);
                ((Device) device).update();                

                //сначала надо определить, какие объекты надо обновить
                Set<Long> objects=new HashSet<>();                

                for(ISection s:device.getSections()) 
                    if(s.getObjectID()!=-1L) 
                        objects.add(s.getObjectID());                    

                if(!objects.isEmpty())
                    for(long id:objects)
                        try {
                            ((GuardObject) GuardFactory.getInstance().getObject(id)).calcCondition(null);
                        } catch (ObjectNotFoundException ex) {                            
                            Log.log(logName, getContext(dev)).warn(ex,ex);
                        }
                else
                    device.calcCondition();

                //Тут отправка статуса устройства

                BroadcastFactory.getInstance().broadcast(device);
            }

            return config;

        }

    }

    private static List<String> expandRange(final String name, final int from, final int to, final String value) {
        final int size = to < from ? 0 : (int) Math.min(Integer.MAX_VALUE, (long) to - from + 1);
        return new AbstractList<String>() {
            @Override
            public String get(int index) {
                return name + (from + index) + "-" + value;
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

}
